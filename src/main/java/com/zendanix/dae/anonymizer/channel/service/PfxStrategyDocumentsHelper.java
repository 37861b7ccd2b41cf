/*
 * Rewrites DOCS, INFT and CHLD lines in the context's message, putting original values back in
 * place of anonymized ones taken from the matching PNR document. Every public method runs the same
 * loop with a different pattern and field list. For each regex match it picks a document by
 * anonymized surname, or by date of birth for CHLD lines, rebuilds the line from its prefix plus
 * the fields, truncates it to the maximum line length and splices it back. The result is stored
 * through setMessage, so calls on one context see each other's rewrites in call order.
 */
package com.zendanix.dae.anonymizer.channel.service;

import static com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField.COUNTRY_OF_ISSUE;
import static com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField.DATE_OF_BIRTH;
import static com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField.EXPIRATION_DATE;
import static com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField.FIRSTNAME;
import static com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField.GENDER;
import static com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField.LASTNAME;
import static com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField.NATIONALITY;
import static com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField.NUMBER;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.DocumentNew;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;
import com.zendanix.dae.anonymizer.util.DateFormatterHelper;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PfxStrategyDocumentsHelper {

  /**
   * The order matters twice: String.format fills the regex group names in this order, and the
   * rebuilt line emits the fields in this order.
   */
  private static final List<DocumentDataField> DOCUMENT_DATA_FIELDS = List.of(
                 COUNTRY_OF_ISSUE, NUMBER, NATIONALITY, DATE_OF_BIRTH, GENDER, EXPIRATION_DATE, LASTNAME, FIRSTNAME);

  // DOCS line: a prefix followed by the eight document fields, separated by slashes
  private static final Pattern DOCUMENT_PATTERN
      = Pattern.compile(String.format("""
            (?<linePrefix>\\s+DOCS\\s\\w+\\s\\w+/\\w)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)""",
            DOCUMENT_DATA_FIELDS.stream().map(DocumentDataField::getValue).toArray()));

  private static final List<DocumentDataField> SSR_INFANT_DATA_FIELDS
      = List.of(LASTNAME, FIRSTNAME, DATE_OF_BIRTH);

  // INFT SSR: a prefix, then surname, first name and date of birth, then a three-character suffix
  private static final Pattern SSR_INFANT_PATTERN
      = Pattern.compile(String.format("""
            (?<linePrefix>\\s+INFT\\s+\\w+\\s\\d+\\w\\d+\\w{3})\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            (?<infantSsrSuffix>\\s\\w{3})""",
            SSR_INFANT_DATA_FIELDS.stream().map(DocumentDataField::getValue).toArray()));

  // Fallback INFT SSR pattern with a shorter line prefix
  private static final Pattern SSR_INFANT_FALLBACK_PATTERN
      = Pattern.compile(String.format("""
            (?<linePrefix>\\s+INFT\\s+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            /(?<%s>\\w+)\
            (?<infantSsrSuffix>\\s\\w{3})""",
            SSR_INFANT_DATA_FIELDS.stream().map(DocumentDataField::getValue).toArray()));

  /**
   * Only the date of birth is rebuilt; the CHLD pattern names its group directly rather than from
   * this list.
   */
  private static final List<DocumentDataField> SSR_CHILD_DATA_FIELDS
      = List.of(DATE_OF_BIRTH);

  // CHLD SSR: a prefix followed by the child's date of birth
  private static final Pattern SSR_CHILD_PATTERN
      = Pattern.compile(String.format("""
            (?<linePrefix>\\s+CHLD[\\s\\w]+)\
            /(?<%s>\\d{2}\\w{3}\\d{2})""",  // 20DEC12
            DATE_OF_BIRTH.getValue()));

  public void deanonymizePassengerDocuments(PfxProcessingContext processingContext) {
    deanonymizeDocumentsAndSsrs(processingContext, DOCUMENT_PATTERN, DOCUMENT_DATA_FIELDS);
  }

  public void deanonymizeInfantPassengerSsrs(PfxProcessingContext processingContext) {
    deanonymizeDocumentsAndSsrs(processingContext, SSR_INFANT_PATTERN, SSR_INFANT_DATA_FIELDS);
  }

  public void deanonymizeChildPassengerSsrs(PfxProcessingContext processingContext) {
    deanonymizeDocumentsAndSsrs(processingContext, SSR_CHILD_PATTERN, SSR_CHILD_DATA_FIELDS);
  }

  private void deanonymizeDocumentsAndSsrs(PfxProcessingContext processingContext, Pattern pattern, List<DocumentDataField> documentFields) {
    Matcher responseMatcher = pattern.matcher(processingContext.getMessage());
    StringBuilder result = new StringBuilder();

    // Only when the flag is set and the regular INFT pattern finds nothing is the matcher switched
    // to the fallback; the pattern variable still refers to the regular INFT pattern, so the
    // surname lookup and suffix appending below apply to fallback matches too.
    if (processingContext.useFallbackInfantPattern() && pattern == SSR_INFANT_PATTERN && !responseMatcher.find()) {
      responseMatcher = SSR_INFANT_FALLBACK_PATTERN.matcher(processingContext.getMessage());
    }
    // the probe above must not consume the first match
    responseMatcher.reset();

    // When the PNR data is absent no line is touched, and appendTail returns the message
    // unchanged.
    while (responseMatcher.find() && processingContext.getPnrPassengerData().isPresent()) {
      // CHLD lines carry only a date of birth, so they are matched on that; every other line is
      // matched on its captured surname.
      final Optional<DocumentNew> document = pattern == SSR_CHILD_PATTERN
                    ? retrieveDocumentByDocumentBirthDate(processingContext,
                        responseMatcher.group(DATE_OF_BIRTH.getValue()))
                    : retrieveDocumentByDocumentSurname(processingContext,
                        responseMatcher.group(LASTNAME.getValue()));

      // Lines with no matching document get no appendReplacement, so their original text is copied
      // through by the next append.
      if (document.isPresent()) {
        StringBuilder docBuilder = new StringBuilder(responseMatcher.group("linePrefix"));
        deanonymizeDocumentFields(documentFields, responseMatcher, document, docBuilder);

        if (pattern == SSR_INFANT_PATTERN) {
          docBuilder.append(responseMatcher.group("infantSsrSuffix"));
        }

        // quoteReplacement stops a dollar sign or backslash in restored values from being read as
        // a group reference, and truncation drops whatever runs past the line limit at the end of
        // the line.
        responseMatcher.appendReplacement(result, Matcher.quoteReplacement(StringUtils.truncate(docBuilder.toString(), DisplayPfxResponseProcessingHelper.LINE_MAX_LENGTH)));
      }
    }

    responseMatcher.appendTail(result);
    processingContext.setMessage(result.toString());
  }

  private Optional<DocumentNew> retrieveDocumentByDocumentSurname(PfxProcessingContext context,
      String passengerSurname) {
    Optional<PnrPersonalDataNew> passengerData = context.getPnrPassengerData();
    return passengerData.flatMap(p -> p.getDocuments().stream().filter(doc -> {
      // Only a non-empty stored surname equal to the captured surname selects the document.
      DataHolder docDataHolder = doc.getDocumentsData().get(LASTNAME.getValue());
      return docDataHolder.isNotEmpty()
          && docDataHolder.getDataAnonymized().equals(passengerSurname);
    }).findFirst());
  }

  private Optional<DocumentNew> retrieveDocumentByDocumentBirthDate(PfxProcessingContext context,
                                                                 String passengerDateOfBirth) {
    Optional<PnrPersonalDataNew> passengerData = context.getPnrPassengerData();
    return passengerData.flatMap(p -> p.getDocuments().stream()
        .filter(doc -> {
          DataHolder docDataHolder = doc.getDocumentsData().get(DATE_OF_BIRTH.getValue());
          if (docDataHolder.isEmpty()) {
            return false;
          }
          // Reformatting and upper-casing the stored ISO date lets it equal a CHLD date captured
          // as two digits, three word characters and two digits, such as 20DEC12.
          String anonymizedDateOfBirth = DateFormatterHelper.DATE_FORMATTER_SHORT.format(
              LocalDate.parse(docDataHolder.getDataAnonymized())).toUpperCase();
          return anonymizedDateOfBirth.equals(passengerDateOfBirth);
        })
        .findFirst());
  }

  private void deanonymizeDocumentFields(List<DocumentDataField> documentFields,
                                         Matcher responseMatcher, Optional<DocumentNew> document,
                                         StringBuilder docBuilder) {
    documentFields
        .forEach(docFieldType -> {
          // The document is always present here, so this yields the field's holder, or an empty
          // Optional when the document has no entry for that field.
          Optional<DataHolder> fieldDataHolder = document
               .map(doc -> doc.getDocumentsData().get(docFieldType.getValue()));

          // A field missing from the document is skipped with no slash, so the line gets fewer
          // segments; an empty holder keeps the captured text; otherwise formatDocumentDates gets
          // the field type, the stored holder and the captured text.
          if (!fieldDataHolder.isEmpty()) {
            docBuilder.append("/").append(fieldDataHolder.get().isEmpty()
                ? responseMatcher.group(docFieldType.getValue())
                : DateFormatterHelper.formatDocumentDates(docFieldType, fieldDataHolder.get(),
                                                          responseMatcher.group(docFieldType.getValue())));
          }
        });
  }
}
