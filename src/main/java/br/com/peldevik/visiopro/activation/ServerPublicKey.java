/*
 * Holds the server's RSA public key as base64 X.509 DER text, which ServerClient.signedBody
 * decodes once and uses to verify signed license and update responses.
 */
package br.com.peldevik.visiopro.activation;

final class ServerPublicKey {
    static final String DER =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArDMW/6sTBEXJkx5BJOEJ" +
        "+xFVjtl+1SUJRMpW6+TyyyjVjKCdaz0gTp6q0eQwR7GU2St6cjTPKt+3EMB92b7C" +
        "udeGKpMLdQL9H+dDpEvYc6piRKOiHpPauvOaQffAZGHs3RYvIZG+Z2hyKDnzwsw" +
        "jCLKXl7/vpigxW9vVi4THS34ePipalsi0vqwLbPQdHZZjBJe7b7qpVa26EuCXSVw" +
        "YacZxkWElncp7xb+NnBhEP8gFbEMUyB2rMl1EDJvnVr6Fpexgsk9TERrDiIC6NSo" +
        "xf2k7DxqnvELRwSl8NaIuvHn2QHsrRv4v6yWeGyxNzB3ApqcqwGoJTdT0bo+jOox" +
        "RtwIDAQAB";
}
