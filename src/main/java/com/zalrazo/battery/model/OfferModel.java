/*
 * Plain holder for an offer's short description, title, icon reference and package id, with no
 * behaviour.
 */
package com.zalrazo.battery.model;

public class OfferModel {
    public String short_desc;
    public String title;
    public String icons;
    public String package_id;
}
