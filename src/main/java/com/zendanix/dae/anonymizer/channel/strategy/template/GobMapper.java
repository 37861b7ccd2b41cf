/*
 * Anonymizes the last name in a GOB request and restores real passenger names in its response.
 * anonymizeRequest looks up PNRs by the request's flight number and last name with today's date.
 * It caches the first one found as PnrData in Variables and swaps the last name for its anonymized
 * value. deanonymizeResponse later uses that cached PnrData to find the passenger by anonymized
 * last name and put the real names back.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class GobMapper {
    private static final String COMMAND = "command";
    private static final String FLIGHT_NUMBER = "flightNum";
    /**
     * The whole command must match, e.g. GOB123-ABC/1.1 gives flight 123 and last name ABC.
     */
    private static final Pattern REQUEST_PATTERN = Pattern.compile("GOB(?<" + FLIGHT_NUMBER + ">\\d+)-(?<" + PersonDataField.LASTNAME.getValue() + ">\\w+)/(?<" + COMMAND + ">\\d+\\.\\d+)");
    /**
     * The whole response must match; DOTALL lets the trailing .+? run over later lines, and the
     * last name directly follows the digit.digit, e.g. 1.1ABC/DEF.
     */
    private static final Pattern RESPONSE_PATTERN =
            Pattern.compile("^SU\\s+\\d+\\s+\\w+\\s+\\d+\\w+\\s+\\d\\.\\d(?<" + PersonDataField.LASTNAME.getValue() + ">\\w+)/(?<" + PersonDataField.FIRSTNAME.getValue() + ">\\w+)\\s+.+?$", Pattern.DOTALL | Pattern.MULTILINE);
    private final PersonalDataRetriever2 pdr;

    public GobMapper(PersonalDataRetriever2 pdr) {
        this.pdr = pdr;
    }

    boolean isApplicable(String command) {
        return REQUEST_PATTERN.matcher(command).matches();
    }

    String anonymizeRequest(String command, Variables variables) {
        Matcher matcher = REQUEST_PATTERN.matcher(command);
        if (matcher.matches()) {
            String lastName = matcher.group(PersonDataField.LASTNAME.getValue());
            String flightNumber = matcher.group(FLIGHT_NUMBER);
            // If multiple flights have the same flight number, multiple PNRs may be returned;
            // only the first one is considered
            List<PnrPersonalDataNew> found = pdr.getByFlightNumberAndFlightDateAndLastName(lastName, flightNumber, LocalDate.now(), null, null);
            // We cache only the first found PnrData
            if (!found.isEmpty()) {
                PnrData pnrData = new PnrData(found.get(0));
                variables.putPnrData(pnrData.getPnrLocator(), pnrData);
                String anonymizedLastName = pnrData.findAnonymizedValueByValue(lastName, "lastname");
                // Every occurrence of the last name in the command is replaced.
                return command.replace(lastName, anonymizedLastName);
            }
        }
        return command;
    }

    public Optional<String> deanonymizeResponse(String value, Variables variables) {
        Matcher matcher = RESPONSE_PATTERN.matcher(value);
        if (matcher.matches()) {
            return variables.getPnr().map(
                    pnrData -> {
                        String anonymizedLastName = matcher.group(PersonDataField.LASTNAME.getValue());
                        String anonymizedFirstName = matcher.group(PersonDataField.FIRSTNAME.getValue());
                        String paxId = pnrData.getPaxIdByAnonymizedValue(anonymizedLastName, "lastname");
                        if (paxId != null) {
                            String lastName = pnrData.getValueByPaxId(paxId, "lastname");
                            String firstName = pnrData.getValueByPaxId(paxId, "firstname");
                            if (lastName != null && firstName != null) {
                                // The first name is replaced before the last name, each at every
                                // occurrence; if the passenger or either real name is missing, the
                                // response is returned as is.
                                return Optional.of(value.replace(anonymizedFirstName, firstName).replace(anonymizedLastName, lastName));
                            }
                        }
                        return Optional.of(value);
                    }
            ).orElse(Optional.of(value));
        }
        return Optional.of(value);
    }
}
