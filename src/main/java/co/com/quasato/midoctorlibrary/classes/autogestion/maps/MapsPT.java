/*
 * Declares a class with no members that implements no contract.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.maps;

public class MapsPT {
}
