package com.app.day.Beans;

/**
 * One term of a place prediction: its offset in the description and its text.
 */
public class TermsBean {

    private int offset;
    private String value;

    public TermsBean(int offset, String value) {
        this.offset = offset;
        this.value = value;
    }
}
