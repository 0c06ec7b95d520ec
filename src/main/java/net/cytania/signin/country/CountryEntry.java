/*
 * Plain mutable holder for one country's ISO code and dial code.
 */
package net.cytania.signin.country;

public class CountryEntry {
    public String isoCode;
    public String dialCode;
}
