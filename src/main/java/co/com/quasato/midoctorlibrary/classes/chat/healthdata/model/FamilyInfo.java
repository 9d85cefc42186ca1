/*
 * Pairs one FamilyMember with that relative's age and a list of CIE10 codes, as a plain bean whose
 * setters store values unchanged and whose getters return them as stored.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;
import co.com.quasato.midoctorlibrary.classes.chat.model.FamilyMember;

import java.util.List;

public class FamilyInfo
{
        private FamilyMember member;
        /**
         * A boxed Integer rather than an int, so an unknown age can stay null instead of reading
         * as 0.
         */
        private Integer age;
        private List<CIE10> cie10;

        public List<CIE10> getCIE10() {
                return cie10;
        }

        public void setCIE10(List<CIE10> cie10) {
                this.cie10 = cie10;
        }

        public Integer getAge() {
                return age;
        }

        public void setAge(Integer age) {
                this.age = age;
        }

        public FamilyMember getMember() {
                return member;
        }

        public void setMember(FamilyMember member) {
                this.member = member;
        }

}
