/*
 * Restores real passenger names in a message by finding each name line, resolving its anonymized
 * last-name token to a single passenger, and rewriting the line with that passenger's clear last
 * and first names. The resolved passenger record is stored on the processing context, where the
 * SSR and OSI helper reads it, so this step has to run before those. A line stays unchanged when
 * its token resolves to no single passenger or that passenger lacks either name.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class PfxStrategyNamesHelper {
    private static final int NAME_MAX_LENGTH = 12;
    private static final String NAME = "name";
    private static final String SLASH = "/";
    /**
     * Matches "01", then slash-separated tokens captured as the name group, then two dots, digits,
     * one dot and word characters.
     */
    private static final Pattern PASSENGER_NAMES_PATTERN = Pattern.compile(String.format("01(?<%s>[\\w/]+)\\.{2}\\d+\\.{1}\\w+", NAME));

    private final PfxProcessingUtils utils;

    public void deanonymizePassengerNames(PfxProcessingContext processingContext) {
        Matcher responseMatcher = PASSENGER_NAMES_PATTERN.matcher(processingContext.getMessage());
        StringBuilder result = new StringBuilder();

        while (responseMatcher.find()) {
            String matchedLine = responseMatcher.group();
            String anonymizedNames = responseMatcher.group(NAME);
            // Only the part before the first slash is used for the lookup, but the whole captured
            // group, first-name token included, is replaced.
            String anonymizedLastName = anonymizedNames.split(SLASH)[0];

            PnrPersonalDataNew pnrPersonalDataByLastname = utils.getPnrPersonalDataByLastNameToken(anonymizedLastName);
            Optional<List<GeneralPersonalData>> singlePassengerData = utils.getSinglePassengerData(pnrPersonalDataByLastname, PersonDataField.LASTNAME, anonymizedLastName);

            if (singlePassengerData.isPresent()) {
                // Each resolved match overwrites the stored record, so with several name lines the
                // last resolved passenger is the one left on the context.
                processingContext.setPnrPassengerData(Optional.of(pnrPersonalDataByLastname));
                DataHolder lastNameHolder = utils.getFieldDataHolder(singlePassengerData.get(), PersonDataField.LASTNAME);
                DataHolder firstNameHolder = utils.getFieldDataHolder(singlePassengerData.get(), PersonDataField.FIRSTNAME);

                if (lastNameHolder != DataHolder.EMPTY && firstNameHolder != DataHolder.EMPTY) {
                    String deanonymizedNames = StringUtils.join(lastNameHolder.getData(), SLASH, firstNameHolder.getData());
                    String deanonymizedLine = matchedLine.replace(anonymizedNames, StringUtils.defaultIfEmpty(getNames(deanonymizedNames, processingContext.truncateNames()), deanonymizedNames));
                    // Matches skipped here are still copied unchanged by the next
                    // appendReplacement or by appendTail, since both copy from the last append
                    // position.
                    responseMatcher.appendReplacement(result, Matcher.quoteReplacement(deanonymizedLine));
                }
            }
        }

        responseMatcher.appendTail(result);
        processingContext.setMessage(result.toString());
    }

    /**
     * With truncation on, the joined "LAST/FIRST" string is cut to 12 characters, so
     * "SMITHSONIAN/JOHN" becomes "SMITHSONIAN/"; shorter strings pass through whole.
     */
    public String getNames(String deanonymizedNames, boolean truncateNames) {
        return truncateNames ? StringUtils.substring(deanonymizedNames, 0, NAME_MAX_LENGTH) : deanonymizedNames;
    }

}
