/*
 * Mutable holder for extra user data attached to an Appointment: gender, location codes, policy,
 * beneficiary and contract types, and a nested UserData. The constructor gives every String field
 * "" and every Long field 0, so their getters return non-null until a setter passes null. userData
 * is the exception and starts null.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.model;

public class AdditionalData {

    private String        gender;
    private Long          headquartersCode;
    private String        idUser;
    private Long          municipalityCode;
    private String        neighborhoodCode;
    private Long          policyID;
    private String        typeBeneficiary;
    private String        typeContract;
    /**
     * The constructor leaves this unset, so getUserData returns null until setUserData is called.
     */
    private UserData      userData;

    public AdditionalData(){
        this.gender           = "";
        // The cast makes 0 a long so it autoboxes to Long; an int literal would not box to Long.
        this.headquartersCode = (long) 0;
        this.idUser           = "";
        this.municipalityCode = (long) 0;
        // neighborhoodCode is a String, unlike the other two codes, so it defaults to "" rather
        // than 0.
        this.neighborhoodCode = "";
        this.policyID         = (long) 0;
        this.typeBeneficiary  = "";
        this.typeContract     = "";
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Long getHeadquartersCode() {
        return headquartersCode;
    }

    public void setHeadquartersCode(Long headquartersCode) {
        this.headquartersCode = headquartersCode;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public Long getMunicipalityCode() {
        return municipalityCode;
    }

    public void setMunicipalityCode(Long municipalityCode) {
        this.municipalityCode = municipalityCode;
    }

    public String getNeighborhoodCode() {
        return neighborhoodCode;
    }

    public void setNeighborhoodCode(String neighborhoodCode) {
        this.neighborhoodCode = neighborhoodCode;
    }

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getTypeBeneficiary() {
        return typeBeneficiary;
    }

    public void setTypeBeneficiary(String typeBeneficiary) {
        this.typeBeneficiary = typeBeneficiary;
    }

    public String getTypeContract() {
        return typeContract;
    }

    public void setTypeContract(String typeContract) {
        this.typeContract = typeContract;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }
}
