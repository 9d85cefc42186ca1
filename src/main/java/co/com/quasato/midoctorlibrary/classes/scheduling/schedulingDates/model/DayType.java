/*
 * Marks a row as a section header (IS_SECTION) or a slot (IS_DATE).
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model;

public enum DayType {

    IS_SECTION,
    IS_DATE
}
