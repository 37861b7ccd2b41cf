/*
 * Handles the infant name and date-of-birth fields after InfantActionMapper has stored EDIT or
 * DELETE under INFANT_ACTION_KEY. On EDIT with the name flag, it anonymizes the name and saves
 * both the raw and anonymized forms under NAME and ANONYMIZED_NAME. A later call with the DOB flag
 * reads them back, anonymizes the date, and builds replacement PnrPersonalDataNew records
 * collected by PNR under INFT_SSR_DATA_FOR_EDIT, so the name field must be handled before the date
 * for those records to appear. On DELETE, the value is taken from the stored anonymized ssrInft
 * text, and without any stored action the value passes through.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.google.common.collect.Lists;
import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.Passenger;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

class InfantEditActionMapper extends InfantActionMapper {
    static final String INFT_SSR_DATA_FOR_EDIT = "inftSsrDataForEdit";
    private static final String NAME_SEPARATOR_JSON = " ";
    private static final String NAME_SEPARATOR_XML = ",";
    private static final String KEY_NAME = "NAME";
    private static final String KEY_ANONYMIZED_NAME = "ANONYMIZED_NAME";
    private static final String DATE_FORMAT_SSR_INFT = "ddMMMyy";
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    private final boolean setInfantName;
    private final boolean setDOB;
    private final boolean isJsonRequest;

    public InfantEditActionMapper(String... args) {
        super();
        // Each flag is matched as the exact string "key=true", so any other spelling leaves it
        // false.
        this.setInfantName = Arrays.asList(args).contains("setInfName=true");
        this.setDOB = Arrays.asList(args).contains("setDOB=true");
        this.isJsonRequest = Arrays.asList(args).contains("jsonRequest=true");
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        return variables.get(INFANT_ACTION_KEY, String.class).map(action -> {
            // The name flag is checked first, so if both flags are set a call handles only the
            // name.
            if (action.equals("EDIT")) {
                if (setInfantName) {
                    String anonymizedName = getAnonymizedInfantData(value, variables, getAnonymizer(scr));
                    variables.put(KEY_NAME, value);
                    variables.put(KEY_ANONYMIZED_NAME, anonymizedName);
                    return anonymizedName;
                } else if (setDOB) {
                    String anonymizedDOB = getAnonymizedInfantData(value, variables, getAnonymizer(scr));
                    String dob = getFormattedDOB(value);
                    // The raw date in ddMMMyy form and its anonymized form are stored together in
                    // the ssrInft record. This update needs NAME and ANONYMIZED_NAME to be present
                    // already.
                    updateInfantSsrData(dob, anonymizedDOB, variables, getAnonymizer(scr));
                    // The anonymized ddMMMyy date is turned back into the request's yyyy-MM-dd
                    // form, and any time part is kept.
                    return formatDOBAsPerRequestFormat(value, anonymizedDOB);
                }
            }

            if (action.equals("DELETE")) {
                return getExistingAnonymizedInfantData(value, variables);
            }

            // An EDIT with neither flag set, or any other action string, returns the value
            // unchanged.
            return value;
        }).orElse(value);
    }

    private String getExistingAnonymizedInfantData(String value, Variables variables) {
        return variables.getPnr().map(pnrData -> variables.getPaxId().map(paxId -> {
            // The ssrInft record is looked up by the adult's pax id, because the SSR belongs to
            // the adult and not to the infant.
            Optional<String> infantSsr = variables.getAnonymizedValueByPaxId(paxId, "ssrInft");
            return infantSsr.isPresent() ? replaceValue(value, infantSsr.get()) : value;
        }).orElse(value)).orElse(value);
    }

    private String getAnonymizedInfantData(String value, Variables variables, TextAnonymizer anonymizer) {
        return variables.getPnr().map(pnrData ->
                variables.getPaxId().map(paxId -> pnrData.getNameNumber(paxId).map(paxNameNumber -> createAnonymizedValue(value, anonymizer, pnrData, paxNameNumber)).orElse(value)).orElse(value)).orElse(value);
    }

    private String replaceValue(String value, String infantSsr) {
        String[] infantSsrParts = infantSsr.split("/");
        // Only a "last/first/dob" text with exactly three parts is used. With the name flag,
        // "DOE/ANN/05JAN20" gives "DOE ANN" for JSON or "DOE,ANN" otherwise.
        if (infantSsrParts.length == 3) {
            return getReplacedValue(infantSsrParts, value);
        } else return value;
    }

    private String getReplacedValue(String[] infantSsrParts, String value) {
        if (setInfantName) {
            return isJsonRequest ? String.format("%s %s", infantSsrParts[0], infantSsrParts[1]) :
                    String.format("%s,%s", infantSsrParts[0], infantSsrParts[1]);
        } else if (setDOB) return formatDOBAsPerRequestFormat(value, infantSsrParts[2]);
        return value;
    }

    private String createAnonymizedValue(String value, TextAnonymizer anonymizer, PnrData pnrData, String paxNameNumber) {
        String infantPaxNameNumber = getInfantPaxNameNumber(paxNameNumber, pnrData);
        // Only the part before the first dot of the infant name number is given to the anonymizer,
        // so "02.01" gives 2.
        int inftPaxNameNumber = Integer.parseInt(infantPaxNameNumber.split("\\.")[0]);
        if (setInfantName) {
            // The name arrives as "last first" for JSON and "last,first" otherwise, and name[1]
            // needs that separator to be present. Only the first name is derived from the input;
            // the last name is a fresh unique token.
            String[] name = isJsonRequest ? value.split(NAME_SEPARATOR_JSON) : value.split(NAME_SEPARATOR_XML);
            String anonymizedLastName = anonymizer.getLastNameUniqueToken();
            String anonymizedFirstName = anonymizer.anonymize(name[1], inftPaxNameNumber);
            return isJsonRequest ? String.format("%s %s", anonymizedLastName, anonymizedFirstName) :
                    String.format("%s,%s", anonymizedLastName, anonymizedFirstName);
        } else if (setDOB) {
            // The anonymizer's result is parsed as yyyy-MM-dd and rewritten as upper-case ddMMMyy;
            // if it does not parse, it is only upper-cased.
            return getFormattedDate(anonymizer.anonymizeDate(getFormattedDOB(value), inftPaxNameNumber), DEFAULT_DATE_FORMAT, DATE_FORMAT_SSR_INFT);
        }
        return value;
    }

    private String getFormattedDOB(String value) {
        // Any time part is dropped first, so "2020-01-05T10:00" becomes "05JAN20".
        if (value.contains("T")) {
            return getFormattedDate(value.split("T")[0], DEFAULT_DATE_FORMAT, DATE_FORMAT_SSR_INFT);
        }
        return getFormattedDate(value, DEFAULT_DATE_FORMAT, DATE_FORMAT_SSR_INFT);
    }

    private String getFormattedDate(String value, String existingFormat, String requiredDateFormat) {
        try {
            Date d = new SimpleDateFormat(existingFormat, Locale.ENGLISH).parse(value);
            SimpleDateFormat sdf = new SimpleDateFormat(requiredDateFormat, Locale.ENGLISH);
            // Month names come from Locale.ENGLISH and are upper-cased, so "Jan" becomes "JAN".
            return sdf.format(d).toUpperCase();
        } catch (ParseException e) {
            // Input that does not parse is returned upper-cased instead of raising an error.
            return value.toUpperCase();
        }
    }

    private String formatDOBAsPerRequestFormat(String value, String anonymizedValue) {
        if (value.contains("T")) {
            // The original suffix from 'T' onward is added back: anonymized "07MAR19" with value
            // "2020-01-05T10:00" gives "2019-03-07T10:00".
            return getFormattedDate(anonymizedValue, DATE_FORMAT_SSR_INFT, DEFAULT_DATE_FORMAT) + value.substring(value.indexOf('T'));
        }
        return getFormattedDate(anonymizedValue, DATE_FORMAT_SSR_INFT, DEFAULT_DATE_FORMAT);
    }


    private void updateInfantSsrData(String dob, String anonymizedDOB, Variables variables, TextAnonymizer anonymizer) {
        variables.getPnr().map(pnrData -> variables.getPaxId().map(paxId -> pnrData.getNameNumber(paxId).map(paxNameNumber -> {
            String[] nameParts = getNamePartsFromVariables(variables);
            String[] anonymizedNameParts = getAnonymizedNamePartsFromVariables(variables);
            // Both name strings must split into exactly two parts. A missing stored name, or one
            // with extra separators, skips the update.
            if (nameParts.length == 2 && anonymizedNameParts.length == 2 && dob != null) {
                PnrPersonalDataNew updatedPersonalData = createPersonalDataWithUpdatedInfantData(nameParts, anonymizedNameParts, dob, anonymizedDOB, paxNameNumber, paxId, pnrData);
                addInfantDataToBeUpdatedInVariables(variables, updatedPersonalData);
            }
            return dob;
        })
                .orElse(dob)).orElse(dob));
    }

    private String[] getNamePartsFromVariables(Variables variables) {
        return variables.get(KEY_NAME, String.class).map(s -> isJsonRequest ? s.split(NAME_SEPARATOR_JSON) : s.split(NAME_SEPARATOR_XML))
                .orElse(new String[0]);
    }

    private String[] getAnonymizedNamePartsFromVariables(Variables variables) {
        return variables.get(KEY_ANONYMIZED_NAME, String.class).map(s -> isJsonRequest ? s.split(NAME_SEPARATOR_JSON) : s.split(NAME_SEPARATOR_XML))
                .orElse(new String[0]);
    }

    private PnrPersonalDataNew createPersonalDataWithUpdatedInfantData(String[] nameParts, String[] anonymizedNameParts, String dob, String anonymizedDob, String paxNameNumber, String paxId, PnrData pnrData) {
        // The list is copied, but the AnonymizedData objects inside it are shared.
        // updateSsrInfantData changes them in place, so the original personal data sees the new
        // values too.
        List<AnonymizedData> existingDataList = new ArrayList<>(pnrData.getOriginalPnrPersonalData().getAnonymizedData());
        String infantPaxNameNumber = getInfantPaxNameNumber(paxNameNumber, pnrData);
        String lastName = nameParts[0];
        String firstName = nameParts[1];
        // The name field is the last name plus the first initial, such as "DOE/A", and ssrInft is
        // the full "DOE/ANN/05JAN20".
        String name = lastName + "/" + firstName.charAt(0);
        String ssrInft = lastName + "/" + firstName + "/" + dob;
        String anonymizedLastName = anonymizedNameParts[0];
        String anonymizedFirstName = anonymizedNameParts[1];
        String anonymizedSsrInft = anonymizedLastName + "/" + anonymizedFirstName + "/" + anonymizedDob;
        String anonymizedName = anonymizedLastName + "/" + anonymizedFirstName.charAt(0);
        List<AnonymizedData> updatedDataList = new ArrayList<>();
        // Each record is checked against all four patterns: ssrInft on the adult, and lastname,
        // firstname and name on the infant.
        existingDataList.stream().forEach(d -> {
            updateSsrInfantData(paxNameNumber, ssrInft, anonymizedSsrInft, updatedDataList, d, "ssrInft");
            updateSsrInfantData(infantPaxNameNumber, lastName, anonymizedLastName, updatedDataList, d, "lastname");
            updateSsrInfantData(infantPaxNameNumber, firstName, anonymizedFirstName, updatedDataList, d, "firstname");
            updateSsrInfantData(infantPaxNameNumber, name, anonymizedName, updatedDataList, d, "name");

        });
        // When no existing record matched, new ssrInft, lastname and firstname records are built;
        // no name record is created here.
        if (updatedDataList.isEmpty()) {
            updatedDataList.add(createSsrInfantData(paxNameNumber, ssrInft, anonymizedSsrInft, "ssrInft"));
            updatedDataList.add(createSsrInfantData(infantPaxNameNumber, lastName, anonymizedLastName, "lastname"));
            updatedDataList.add(createSsrInfantData(infantPaxNameNumber, firstName, anonymizedFirstName, "firstname"));
        }
        // The result holds only the adult and infant passengers and the changed records; the other
        // constructor arguments are null.
        return new PnrPersonalDataNew(pnrData.getPnrLocator(), null, createPassengers(paxId, paxNameNumber, infantPaxNameNumber), null, updatedDataList);
    }

    private TextAnonymizer getAnonymizer(SharedContextReference scr) {
        return scr.get().getTextAnonymizer();
    }

    private void updateSsrInfantData(String paxNameNumber, String value, String anonymizedValue, List<AnonymizedData> updatedDataList, AnonymizedData d, String fieldName) {
        if (paxNameNumber.equals(d.getPassengerNameNumber()) && d.getFieldName().equals(fieldName)) {
            d.setData(value);
            d.setDataAnonymized(anonymizedValue);
            updatedDataList.add(d);
        }
    }

    private AnonymizedData createSsrInfantData(String paxNameNumber, String value, String anonymizedValue, String fieldName) {
        // New records cover segment "ALL", carry sequence number 1 and have no owner.
        return AnonymizedData.builder()
                .segmentIdentifier("ALL")
                .passengerNameNumber(paxNameNumber)
                .ownerPassengerNameNumber(null)
                .sequentialNumber(1)
                .fieldName(fieldName)
                .data(value)
                .dataAnonymized(anonymizedValue).build();
    }

    private String getInfantPaxNameNumber(String paxNameNumber, PnrData pnrData) {
        String infantPaxNameNumber = getInfantPaxId(pnrData.getOriginalPnrPersonalData().getAnonymizedData(), paxNameNumber);
        // When no infant exists yet, a number is built from "0", the PNR's next available pax name
        // number and ".01", so 3 gives "03.01".
        return infantPaxNameNumber == null ? "0" + pnrData.getNextAvailablePaxNameNumbers() + ".01" : infantPaxNameNumber;
    }

    private List<Passenger> createPassengers(String paxId, String paxNameNumber, String infantPaxNameNumber) {
        List<Passenger> passengers = new ArrayList<>();
        // When the pax id equals the name number there is no separate full id, so the adult's full
        // id stays null.
        String adultPaxId = paxId.equals(paxNameNumber) ? null : paxId;
        passengers.add(Passenger.builder().passengerNameNumber(paxNameNumber).passengerFullId(adultPaxId).build());
        passengers.add(Passenger.builder().passengerNameNumber(infantPaxNameNumber).passengerFullId(null).build());
        return passengers;
    }

    private static void addInfantDataToBeUpdatedInVariables(Variables variables, PnrPersonalDataNew updatedPersonalData) {
        // This accumulates in the same way as deletion: a second edit for the same PNR appends to
        // that PNR's list of updated personal data.
        variables.get(INFT_SSR_DATA_FOR_EDIT, Map.class).ifPresentOrElse(existingMap -> {
            if (existingMap.containsKey(updatedPersonalData.getPnr())) {
                List<PnrPersonalDataNew> existingdataToUpdate = (List<PnrPersonalDataNew>) existingMap.get(updatedPersonalData.getPnr());
                existingdataToUpdate.add(updatedPersonalData);
            } else {
                existingMap.put(updatedPersonalData.getPnr(), Lists.newArrayList(updatedPersonalData));
            }
        }, () -> {
            Map<String, List<PnrPersonalDataNew>> inftDataForUpdateByPnr = new HashMap();
            inftDataForUpdateByPnr.put(updatedPersonalData.getPnr(), Lists.newArrayList(updatedPersonalData));
            variables.put(INFT_SSR_DATA_FOR_EDIT, inftDataForUpdateByPnr);
        });
    }

}
