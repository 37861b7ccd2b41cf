/*
 * Turns a response name of the form TOKEN/X back into the real LAST/FIRST name. It finds the
 * passenger whose last name was anonymized to TOKEN in the PNR held in the variables.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

/**
 * Handle responses with name format: LASTNAME_TOKEN/X -> LAST/FIRST
 */
public class TripGroupEntryNameMapper implements MapLaterCompatible {
  public TripGroupEntryNameMapper(String... args) {}

  @Override
  public Object execute(String strValue, final Variables variables, SharedContextReference sharedContext) {
    return variables.getPnr().map(pnrData -> {
      final String[] lastNameAndToken = strValue.split("/");
      // Values without exactly one slash, such as SMITH or A/B/C, are returned unchanged.
      if (lastNameAndToken.length == 2) {
        final String paxId = pnrData.getPaxIdByAnonymizedValue(lastNameAndToken[0], "lastname");
        if (paxId != null) {
          String lastName = pnrData.getValueByPaxId(paxId, "lastname");
          String firstName = pnrData.getValueByPaxId(paxId, "firstname");
          // If either plain name is missing, the input is kept rather than producing a
          // half-restored name.
          if (lastName != null && firstName != null) {
            return String.format("%s/%s", lastName, firstName);
          }
        }
      }
      return strValue;
    }).orElse(strValue);
  }
}
