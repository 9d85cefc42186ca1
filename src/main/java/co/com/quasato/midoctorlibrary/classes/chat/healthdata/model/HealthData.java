/*
 * Gathers a person's health profile in one mutable bean: current and earlier family histories as
 * FamilyInfo lists, lifestyle answers as LifestyleResponse values, medicines, vaccines, height,
 * weight and CIE10 codes. Every setter stores its argument as passed, so lists are shared with the
 * caller and null is kept. Every getter returns the stored value, and nothing here derives one
 * field from another or requires a call order.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;
import co.com.quasato.midoctorlibrary.classes.chat.model.LifestyleResponse;

import java.util.List;

public class HealthData {

    /**
     * Kept apart from oldFamilyInfo; nothing here moves entries from one list to the other, so any
     * shift between current and earlier family history is up to the caller.
     */
    private List<FamilyInfo> actualFamilyInfo;
    /**
     * Alcohol, physical activity, sexual activity and tobacco each hold a single
     * LifestyleResponse, while allergies, dietary restrictions and drug consumption hold lists of
     * them.
     */
    private LifestyleResponse alcoholConsume;
    private List<LifestyleResponse> allergies;
    private List<LifestyleResponse> dietaryRestrictions;
    private List<LifestyleResponse> drugsConsume;
    private List<Medicine> medicines;
    private List<FamilyInfo> oldFamilyInfo;
    private LifestyleResponse physicalActivity;
    private LifestyleResponse sexualActivity;
    private LifestyleResponse tabbacoConsume;
    /**
     * Each Vaccine pairs a LifestyleResponse with an int year.
     */
    private List<Vaccine> vaccines;
    /**
     * Primitive doubles, so both read 0.0 until set; no unit or range is enforced, and nothing in
     * this class computes from them.
     */
    private double height;
    private double weight;
    /**
     * Exposed through getCIE10 and setCIE10, the same upper-case accessor names FamilyInfo uses
     * for its own code list.
     */
    private List<CIE10> cie10;

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public List<CIE10> getCIE10() {
        return cie10;
    }

    public void setCIE10(List<CIE10> cie10) {
        this.cie10 = cie10;
    }

    public List<FamilyInfo> getActualFamilyInfo() {
        return actualFamilyInfo;
    }

    public void setActualFamilyInfo(List<FamilyInfo> actualFamilyInfo) {
        this.actualFamilyInfo = actualFamilyInfo;
    }

    public LifestyleResponse getAlcoholConsume() {
        return alcoholConsume;
    }

    public void setAlcoholConsume(LifestyleResponse alcoholConsume) {
        this.alcoholConsume = alcoholConsume;
    }

    public List<LifestyleResponse> getAllergies() {
        return allergies;
    }

    public void setAllergies(List<LifestyleResponse> allergies) {
        this.allergies = allergies;
    }

    public List<LifestyleResponse> getDietaryRestrictions() {
        return dietaryRestrictions;
    }

    public void setDietaryRestrictions(List<LifestyleResponse> dietaryRestrictions) {
        this.dietaryRestrictions = dietaryRestrictions;
    }

    public List<LifestyleResponse> getDrugsConsume() {
        return drugsConsume;
    }

    public void setDrugsConsume(List<LifestyleResponse> drugsConsume) {
        this.drugsConsume = drugsConsume;
    }

    public List<Medicine> getMedicines() {
        return medicines;
    }

    public void setMedicines(List<Medicine> medicines) {
        this.medicines = medicines;
    }

    public List<FamilyInfo> getOldFamilyInfo() {
        return oldFamilyInfo;
    }

    public void setOldFamilyInfo(List<FamilyInfo> oldFamilyInfo) {
        this.oldFamilyInfo = oldFamilyInfo;
    }

    public LifestyleResponse getPhysicalActivity() {
        return physicalActivity;
    }

    public void setPhysicalActivity(LifestyleResponse physicalActivity) {
        this.physicalActivity = physicalActivity;
    }

    public LifestyleResponse getSexualActivity() {
        return sexualActivity;
    }

    public void setSexualActivity(LifestyleResponse sexualActivity) {
        this.sexualActivity = sexualActivity;
    }

    public LifestyleResponse getTabbacoConsume() {
        return tabbacoConsume;
    }

    public void setTabbacoConsume(LifestyleResponse tabbacoConsume) {
        this.tabbacoConsume = tabbacoConsume;
    }

    public List<Vaccine> getVaccines() {
        return vaccines;
    }

    public void setVaccines(List<Vaccine> vaccines) {
        this.vaccines = vaccines;
    }
}
