package com.ixtenix.vessel;

/**
 * Vessel Year Picker Data Model
 */
public class VesselYearPickerDataModel {

    private String yearText;
    /**
     * The picker creates every item with false. Changing it has no effect on how the row is drawn
     * in getView.
     */
    private boolean isVisible;

    /**
     * Use only this as constructor
     *
     * @param yearText  the Text to dislay
     * @param isVisible an extra value to quickly set visibility to an element
     *                  e.g. in this case, the "----", not really used
     */
    VesselYearPickerDataModel(String yearText, boolean isVisible) {
        this.yearText = yearText;
        this.isVisible = isVisible;
    }

    public String getYearText() {
        return yearText;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
