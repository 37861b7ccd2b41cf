/*
 * Mutable data holder for one country record, with Lombok-generated constructors, getters,
 * setters, toString, and equality over all eleven fields. CountryCodeResolver deserializes a JSON
 * list into instances of this class.
 */
package com.zendanix.dae.anonymizer.channel.service;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CountryCode {
    private String name;
    private String alpha2;
    private String alpha3;
    private String countryCode;
    private String iso_3166_2;
    private String region;
    private String subRegion;
    private String intermediateRegion;
    private String regionCode;
    private String subRegionCode;
    private String intermediateRegionCode;
}
