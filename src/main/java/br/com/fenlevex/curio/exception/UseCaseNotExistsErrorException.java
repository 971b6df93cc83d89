/*
 * Subclass of InternalServerErrorException built from a message alone, adding no fields.
 */
package br.com.fenlevex.curio.exception;

public class UseCaseNotExistsErrorException extends InternalServerErrorException {


    public UseCaseNotExistsErrorException(String msg) {
        super(msg);
    }
}
