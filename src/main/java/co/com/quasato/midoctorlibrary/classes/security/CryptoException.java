/*
 * Checked exception carrying a CryptoError kind. Its message is the kind's name, for example
 * "decryption", and the two constructors differ only in keeping an underlying cause.
 */
package co.com.quasato.midoctorlibrary.classes.security;

/**
 * Checked failure of the security package. Every IO, key or cipher failure inside Crypto,
 * DecryptKeys and FileHelper reaches the callers as this exception, with the kind in getError().
 */
public class CryptoException extends Exception {

    /**
     * Separates a missing or unparsable key (undefinedKey) and failed preference writes
     * (keyStorage) from cipher and file failures.
     */
    public enum CryptoError {
        undefinedKey,
        keyGeneration,
        keyStorage,
        encryption,
        decryption,
        file
    }

    private final CryptoError error;

    public CryptoException(CryptoError error) {
        super(error.name());
        this.error = error;
    }

    public CryptoException(CryptoError error, Throwable cause) {
        super(error.name(), cause);
        this.error = error;
    }

    public CryptoError getError() {
        return error;
    }
}
