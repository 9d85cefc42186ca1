/*
 * Mutable bean for the booking device's network data, filled field by field through its setters
 * once the IP lookup answers.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.model;

/**
 * Network data of the device that books the appointment: its public IP and where that IP is
 * located, as answered by the IP lookup (TelizeIP). Sent with the appointment's additional data.
 * Fields stay empty until the lookup answers.
 */
public class UserData {

    private String ip;
    private String countryCode;
    private String country;
    private String region;
    private String city;

    public UserData() {
        // All five fields start as empty strings, so code that reads them before the lookup
        // answers gets "" rather than null; the setters accept null, though, so a field can still
        // become null later.
        this.ip = "";
        this.countryCode = "";
        this.country = "";
        this.region = "";
        this.city = "";
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
