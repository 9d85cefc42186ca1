package co.com.quasato.midoctorlibrary.classes.autogestion.accountStatus;

/**
 * contiene una enumeración de los tipo de cuentas que puede tener un afiliado.
 */
public enum AccountType {
    /**
     * EMPTY covers both no contracts and contracts with neither holder nor beneficiary status.
     */
    BENEFICIARY, ACCOUNT_HOLDER, EMPTY;
}
