/*
 * Rewrites the passenger name inside a barcode string, replacing the anonymized "LAST/FIRST" with
 * the original "LAST/FIRST". The passenger is found by name criteria against the PNR when
 * paxType=Infant is given, and otherwise by the pax id held in variables. Both name forms are then
 * read from variables for that pax id. The result is wrapped as CDataContent unless
 * returnType=string is among the arguments.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.xml.CDataContent;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.Pair;

@EqualsAndHashCode
class BarcodeMapper implements MapLaterCompatible {

    /**
     * Raw option strings; only the exact entries paxType=Infant and returnType=string change
     * behaviour, and equality compares the array contents.
     */
    String[] args;

    BarcodeMapper(String... args) {
        this.args = args;
    }

    @Override
    public Object execute(
            String value,
            Variables variables,
            SharedContextReference scr) {
        String paxId = null;
        // For infants the lastName and firstName variables are matched against the PNR; a missing
        // variable becomes an empty-string criterion, and without a PNR the pax id stays null.
        if (Arrays.asList(args).contains("paxType=Infant")) {
            paxId = variables
                    .getPnr()
                    .map(
                            pnrData ->
                                    pnrData.getPaxIdByCriteria(
                                            List.of(
                                                    Pair.of(
                                                            "lastname",
                                                            variables.get("lastName", String.class).orElse("")),
                                                    Pair.of(
                                                            "firstname",
                                                            variables.get("firstName", String.class).orElse("")))))
                    .orElse(null);
        } else {
            Optional<String> optional = variables.getPaxId();
            if (optional.isPresent()) {
                paxId = optional.get();
            }
        }
        // All four name parts must be known; otherwise the value is returned untouched.
        if (paxId != null) {
            String anonymizedLastName = variables
                    .getAnonymizedValueByPaxId(paxId, "LastName".toLowerCase())
                    .orElse(null);
            String lastName = variables
                    .getValueByPaxId(paxId, "LastName".toLowerCase())
                    .orElse(null);
            String anonymizedFirstName = variables
                    .getAnonymizedValueByPaxId(paxId, "FirstName".toLowerCase())
                    .orElse(null);
            String firstName = variables
                    .getValueByPaxId(paxId, "FirstName".toLowerCase())
                    .orElse(null);
            if (anonymizedFirstName != null
                    && firstName != null
                    && anonymizedLastName != null
                    && lastName != null) {
                // Example: anonymized XYZ/ABC and original SMITH/JOHN turn "M1XYZ/ABC E12" into
                // "M1SMITH/JOHN E12"; every occurrence of the pattern is replaced.
                String replacement = String.format("%s/%s", lastName, firstName);
                String pattern = String.format("%s/%s", anonymizedLastName, anonymizedFirstName);
                if (Arrays.asList(args).contains("returnType=string")) {
                    return value.replace(pattern, replacement);
                }
                return new CDataContent(value.replace(pattern, replacement));
            }
        }
        // Unchanged values are returned as a plain String, not CDataContent, even without
        // returnType=string.
        return value;
    }
}
