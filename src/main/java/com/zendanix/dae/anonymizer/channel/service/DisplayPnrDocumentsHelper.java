/*
 * Restores original passenger data in the indented fact lines of a displayed booking record,
 * copying each line into the output held by ProcessingContext. deanonymizeFacts walks the lines,
 * recognises SSR and OSI facts by their prefix, gathers each fact's continuation lines and hands
 * them to a rewriting method chosen by fact kind and by whether the first line also carries a
 * passenger name association. The rewriting methods capture the anonymized values with regular
 * expressions, look up the stored originals through PassengerDataRetriever and rebuild the text
 * with the matched prefix. Names in associations are restored through DisplayPnrNamesHelper. Any
 * fact that fails to match or to find stored data is written back exactly as read.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.google.common.collect.Lists;
import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.AnonymizedData;
import com.zendanix.dae.anonymizer.mapper.pds.DocumentNew;
import com.zendanix.dae.anonymizer.mapper.pds.GeneralPersonalData;
import com.zendanix.dae.anonymizer.mapper.pds.field.DocumentDataField;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;
import com.zendanix.dae.anonymizer.util.DateUtils;
import com.zendanix.dae.anonymizer.util.LinesUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose only instance state is the two injected collaborators; all patterns are
 * static, compiled once and shared by every call.
 */
@Component
@AllArgsConstructor
public class DisplayPnrDocumentsHelper {

  /**
   * Restores the display name from passengers found by anonymized last name. Lombok's constructor
   * takes it first, followed by dataRetriever, in field declaration order.
   */
  private final DisplayPnrNamesHelper displayPnrNamesHelper;

  /**
   * Required by SSR_OTHS_PATTERN after the residence value but not captured by it, so the restored
   * residence gets it appended again.
   */
  private static final String NAME_NUMBER_SUFFIX = " NN1";
  /**
   * Column where a name association starts on a fact's first line. The text before it is the fact
   * and the text from it onward is the name association, for example "1.1 ABC/DEF".
   */
  private static final int DOCUMENT_WITH_NAME_ASSOCIATION_COLUMN_LENGTH = 34;
  /**
   * Maximum width of the rebuilt name chunk, including its two leading spaces and the passenger
   * id. For example, "  1.1 " uses 6 characters, which leaves 23 for the name.
   */
  private static final int NAME_ASSOCIATION_COLUMN_LENGTH = 29;
  /**
   * Group names shared by NAME_ASSOCIATION_PATTERN and the code that reads its groups.
   */
  private static final String PASSENGER_ID = "passengerId";
  private static final String INF_MARKER = "infantMarker";

  /**
   * These prefixes serve twice: they build the prefix regexes below, and deanonymizeFacts uses
   * them in contains() checks to pick the rewriting branch.
   */
  private static final String DOC_PREFIX = "SSR DOCS";
  private static final String SSR_INFANT_PREFIX = "SSR INFT";
  private static final String SSR_CHILD_PREFIX = "SSR CHLD";
  private static final String SSR_CTCE_PREFIX = "SSR CTCE";
  private static final String SSR_CTCM_PREFIX = "SSR CTCM";
  /**
   * The double space is turned into \s+ by othsPrefixToRegex, and deanonymizeFacts also accepts
   * the single-space form.
   */
  private static final String SSR_OTHS_PREFIX = "SSR OTHS  /SU RESIDENCE ";
  private static final String SSR_UMNR_PREFIX = "SSR UMNR";
  private static final String OSI_SU_CTCE_PREFIX = "OSI SU CTCE ";
  private static final String OSI_SU_CTCM_PREFIX = "OSI SU CTCM ";
  private static final String OSI_SU_SMS_INFO_PREFIX = "OSI SU SMSINFO ";
  private static final String OSI_CTCE_PREFIX = "OSI CTCE ";
  private static final String OSI_CTCM_PREFIX = "OSI CTCM ";
  private static final String OSI_SMS_INFO_PREFIX = "OSI SMSINFO ";

  /**
   * Each prefix pattern captures indent and sequence number in group 1 and stops just before the
   * anonymized value, so the matched text can be reused as the output prefix. DOCS ends after the
   * one-letter type following the slash, CTCE and CTCM end after the slash, UMNR's slash is
   * optional, and the OSI forms end after their trailing space.
   */
  private static final String DOC_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)%s[\\s\\w]+/\\w", DOC_PREFIX);
  private static final String SSR_INF_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)%s[\\s\\w]+", SSR_INFANT_PREFIX);
  private static final String SSR_CHD_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)%s[\\s\\w]+", SSR_CHILD_PREFIX);
  private static final String SSR_CTCE_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)%s[\\s\\w]+/", SSR_CTCE_PREFIX);
  private static final String SSR_CTCM_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)%s[\\s\\w]+/", SSR_CTCM_PREFIX);
  /**
   * othsPrefixToRegex reads a compile-time constant, so the value is already there while these
   * static fields are initialised.
   */
  private static final String SSR_OTHS_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)%s", othsPrefixToRegex());
  private static final String SSR_UMNR_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)%s[\\s\\w]+/?", SSR_UMNR_PREFIX);
  private static final String OSI_CTCE_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)(%s|%s)", OSI_SU_CTCE_PREFIX, OSI_CTCE_PREFIX);
  private static final String OSI_CTCM_PREFIX_PATTERN = String.format("(\\s+\\d+\\.)(%s|%s)", OSI_SU_CTCM_PREFIX, OSI_CTCM_PREFIX);
  private static final String OSI_SMS_INFO_PREFIX_PATTERN =
      String.format("(\\s+\\d+\\.)(%s|%s)", OSI_SU_SMS_INFO_PREFIX, OSI_SMS_INFO_PREFIX);

  /**
   * For "1.1 ABC/DEF", passengerId is "1.1", the last-name group is "ABC" and the first-name group
   * is "DEF". With "1.1 I/ABC/DEF", infantMarker also holds "I/"; it is null when the marker is
   * absent. Each side of the passenger id is a single digit.
   */
  private static final Pattern NAME_ASSOCIATION_PATTERN =
      Pattern.compile(String.format("(?<%s>\\d\\.\\d) (?<%s>I/)?(?<%s>\\w+)/(?<%s>\\w+)",
          PASSENGER_ID, INF_MARKER, PersonDataField.LASTNAME.getValue(), PersonDataField.FIRSTNAME.getValue()));

  /**
   * Used with find(), so the earliest match in the line is taken, and its whole text becomes the
   * prefix for the rebuilt line.
   */
  private static final Pattern FACT_PREFIX_PATTERN = Pattern.compile(String.join("|",
      DOC_PREFIX_PATTERN,
      SSR_INF_PREFIX_PATTERN,
      SSR_CHD_PREFIX_PATTERN,
      SSR_CTCE_PREFIX_PATTERN,
      SSR_CTCM_PREFIX_PATTERN,
      SSR_OTHS_PREFIX_PATTERN,
      SSR_UMNR_PREFIX_PATTERN,
      OSI_CTCE_PREFIX_PATTERN,
      OSI_CTCM_PREFIX_PATTERN,
      OSI_SMS_INFO_PREFIX_PATTERN
  ));

  /**
   * Catches SSR or OSI lines that FACT_PREFIX_PATTERN rejects but that contain a digit, dot, digit
   * after the fact text. For these only the name association gets restored. The greedy .* makes
   * the last such occurrence the one matched.
   */
  private static final Pattern NOT_VALID_FACT_PREFIX_PATTERN = Pattern.compile("(\\s+\\d+\\.(OSI|SSR).*)\\d+\\.\\d");

  /**
   * Order matters twice. It fills the named groups of the DOCS pattern slot by slot, and
   * deanonymizeBasedOnDocumentDataFields writes the fields back in the same order.
   */
  private static final List<DocumentDataField> DOCUMENT_DATA_FIELDS =
      List.of(DocumentDataField.COUNTRY_OF_ISSUE,
          DocumentDataField.NUMBER,
          DocumentDataField.NATIONALITY,
          DocumentDataField.DATE_OF_BIRTH,
          DocumentDataField.GENDER,
          DocumentDataField.EXPIRATION_DATE,
          DocumentDataField.LASTNAME,
          DocumentDataField.FIRSTNAME);

  /**
   * Matches, for example, "3.SSR DOCS YY HK1/P/C/N/T/B/M/E/L/F" to its end. Every one of the eight
   * fields must be one or more word characters. An empty field or one containing a space or hyphen
   * fails the match, and the lines are kept unchanged.
   */
  private static final Pattern DOCUMENT_ALL_FIELDS_WITHOUT_NAME_ASSOCIATION_PATTERN =
      Pattern.compile(String.format("\\d+\\.\\w+\\sDOCS\\s\\w+\\s\\w+/\\w"
              + "(?>/(?<%s>\\w+))" // country
              + "(?>/(?<%s>\\w+))" // number
              + "(?>/(?<%s>\\w+))" // nationality
              + "(?>/(?<%s>\\w+))" // birth date
              + "(?>/(?<%s>\\w+))" // gender
              + "(?>/(?<%s>\\w+))" // expiration date
              + "(?>/(?<%s>\\w+))" // last name
              + "(?>/(?<%s>\\w+))$", // first name
          DOCUMENT_DATA_FIELDS.stream().map(DocumentDataField::getValue).toArray()));

  /**
   * Defines both the group order of SSR_INFANT_PATTERN and the order in which the infant values
   * are written back.
   */
  private static final List<DocumentDataField> SSR_INFANT_DATA_FIELDS =
      List.of(DocumentDataField.LASTNAME, DocumentDataField.FIRSTNAME, DocumentDataField.DATE_OF_BIRTH);

  /**
   * The trailing infantDocSuffix is a whitespace plus exactly three word characters. It is not
   * looked up but copied back after the restored fields.
   */
  private static final Pattern SSR_INFANT_PATTERN =
      Pattern.compile(String.format("\\d+\\.SSR INFT[\\s\\w]+"
              + "(?>\\/(?<%s>\\w+))" // last name
              + "(?>\\/(?<%s>\\w+))" // first name
              + "(?>\\/(?<%s>\\w+))" // birth date
              + "(?<infantDocSuffix>\\s\\w{3})$",
          SSR_INFANT_DATA_FIELDS.stream().map(DocumentDataField::getValue).toArray()));

  private static final List<DocumentDataField> SSR_CHILD_DATA_FIELDS = List.of(DocumentDataField.DATE_OF_BIRTH);

  /**
   * The birth date is two digits, three word characters and two digits. It is the only group,
   * which is why getDocument searches child documents by birth date.
   */
  private static final Pattern SSR_CHILD_PATTERN =
      Pattern.compile(String.format("\\d+\\.SSR CHLD\\s\\w+\\s\\w+/(?<%s>\\d{2}\\w{3}\\d{2})$", DocumentDataField.DATE_OF_BIRTH.getValue()));

  /**
   * The dot after the sequence number is optional here. The captured value is everything after the
   * slash that follows the two tokens, so it may hold spaces or further slashes.
   */
  private static final Pattern SSR_CTCE_PATTERN =
      Pattern.compile(String.format("\\d+\\.?%s\\s\\w+\\s\\w+\\/(?<%s>.*)$", SSR_CTCE_PREFIX, PersonDataField.SSR_CTCE.getValue()));

  private static final Pattern SSR_CTCM_PATTERN =
      Pattern.compile(String.format("\\d+\\.%s\\s\\w+\\s\\w+/(?<%s>[\\w]+)$", SSR_CTCM_PREFIX, PersonDataField.SSR_CTCM.getValue()));

  /**
   * The residence value is word characters followed by one or two spaces and NN1 at the very end.
   */
  private static final Pattern SSR_OTHS_PATTERN =
      Pattern.compile(String.format("\\d+\\.%s(?<%s>[\\w]+)\\s?%s$",
          othsPrefixToRegex(), PersonDataField.SSR_OTHS_RESIDENCE.getValue(), NAME_NUMBER_SUFFIX));

  /**
   * [\s\w]+ cannot cross a slash, so the value is the word after the first slash and must end the
   * text.
   */
  private static final Pattern SSR_UMNR_PATTERN =
      Pattern.compile(String.format("\\d+\\.%s[\\s\\w]+/(?<%s>[\\w]+)$",
          SSR_UMNR_PREFIX, PersonDataField.SSR_UMNR.getValue()));

  /**
   * Accepts the prefix with or without "SU ". The value is the whole rest of the text.
   */
  private static final Pattern OSI_CTCE_PATTERN =
      Pattern.compile(String.format("\\d+\\.(%s|%s)(?<%s>.*)$", OSI_SU_CTCE_PREFIX, OSI_CTCE_PREFIX, PersonDataField.OSI_CTCE.getValue()));

  private static final Pattern OSI_CTCM_PATTERN =
      Pattern.compile(String.format("\\d+\\.(%s|%s)(?<%s>[\\w]+)$", OSI_SU_CTCM_PREFIX, OSI_CTCM_PREFIX, PersonDataField.OSI_CTCM.getValue()));

  private static final Pattern OSI_SMS_INFO_PATTERN =
      Pattern.compile(String.format("\\d+\\.(%s|%s)(?<%s>.*)$", OSI_SU_SMS_INFO_PREFIX, OSI_SMS_INFO_PREFIX, PersonDataField.OSI_SMS.getValue()));

  private final PassengerDataRetriever dataRetriever;

  /**
   * lineIndex must point at the section's header line, which is copied unchanged. Following lines
   * are processed while they start with a space. Returns the index of the first line not consumed,
   * or an out-of-bounds index at end of input.
   */
  public int deanonymizeFacts(ProcessingContext context, int lineIndex) {
    context.appendLine(context.getLine(lineIndex++));
    String line = context.getLine(lineIndex);
    while (line.startsWith(" ") && !context.isIndexOutOfBound(lineIndex)) {
      Matcher matcher = FACT_PREFIX_PATTERN.matcher(line);
      if (matcher.find()) {
        String indent = LinesUtils.buildIndentForMultiLine();
        List<String> docLines = Lists.newArrayList(line);
        // The returned index replaces lineIndex, so continuation lines gathered into docLines are
        // not visited again on their own.
        lineIndex = LinesUtils.collectLinesWithSameIndent(docLines, context, indent, lineIndex);
        // These checks are not exclusive. Each one tests line as rewritten by earlier branches,
        // while matcher.group() stays the prefix matched on the original first line.
        if (line.contains(DOC_PREFIX)) {
          line = prepareDeanonymizedDocumentLines(line, deanonymizeAdultDocument(), docLines,
              matcher.group(), context, indent, DOCUMENT_ALL_FIELDS_WITHOUT_NAME_ASSOCIATION_PATTERN);
        }
        if (line.contains(SSR_INFANT_PREFIX)) {
          line = prepareDeanonymizedDocumentLines(line, deanonymizeInfantSsr(), docLines,
              matcher.group(), context, indent, SSR_INFANT_PATTERN);
        }
        if (line.contains(SSR_CHILD_PREFIX)) {
          line = prepareDeanonymizedDocumentLines(line, deanonymizeChildSsr(), docLines,
              matcher.group(), context, indent, SSR_CHILD_PATTERN);
        }
        if (line.contains(SSR_CTCE_PREFIX)) {
          line = prepareDeanonymizedSsrLines(line, PersonDataField.SSR_CTCE, docLines,
              matcher.group(), context, indent, SSR_CTCE_PATTERN);
        }
        if (line.contains(SSR_CTCM_PREFIX)) {
          line = prepareDeanonymizedSsrLines(line, PersonDataField.SSR_CTCM, docLines,
              matcher.group(), context, indent, SSR_CTCM_PATTERN);
        }
        // Accepts the prefix with its two spaces as well as with them collapsed to one.
        if (line.contains(SSR_OTHS_PREFIX) || line.contains(SSR_OTHS_PREFIX.replaceAll("\\s+"," "))) {
          line = prepareDeanonymizedSsrLines(line, PersonDataField.SSR_OTHS_RESIDENCE, docLines,
              matcher.group(), context, indent, SSR_OTHS_PATTERN);
        }
        if (line.contains(SSR_UMNR_PREFIX)) {
          line = prepareDeanonymizedSsrLines(line, PersonDataField.SSR_UMNR, docLines,
              matcher.group(), context, indent, SSR_UMNR_PATTERN);
        }
        if (line.contains(OSI_SU_CTCE_PREFIX) || line.contains(OSI_CTCE_PREFIX)) {
          line = prepareDeanonymizedSsrLines(line, PersonDataField.OSI_CTCE, docLines,
              matcher.group(), context, indent, OSI_CTCE_PATTERN);
        }
        if (line.contains(OSI_SU_CTCM_PREFIX) || line.contains(OSI_CTCM_PREFIX)) {
          line = prepareDeanonymizedSsrLines(line, PersonDataField.OSI_CTCM, docLines,
              matcher.group(), context, indent, OSI_CTCM_PATTERN);
        }
        if (line.contains(OSI_SU_SMS_INFO_PREFIX) || line.contains(OSI_SMS_INFO_PREFIX)) {
          line = prepareDeanonymizedSsrLines(line, PersonDataField.OSI_SMS, docLines,
              matcher.group(), context, indent, OSI_SMS_INFO_PATTERN);
        }
      } else {
        // Facts of kinds outside the list above still get their name association restored when one
        // is present.
        Matcher notValidFactMatcher = NOT_VALID_FACT_PREFIX_PATTERN.matcher(line);
        if (notValidFactMatcher.find()) {
          String indent = LinesUtils.buildIndentForMultiLine();
          List<String> docLines = Lists.newArrayList(line);
          lineIndex = LinesUtils.collectLinesWithSameIndent(docLines, context, indent, lineIndex);
          line = prepareDeanonymizedNameAssociationInNotValidFacts(docLines, context, indent);
        }
      }
      // line may now hold several physical lines joined by "\n", and it is appended as one entry.
      context.appendLine(line);
      lineIndex++;
      // At end of input the previous line is kept, so the bounds check in the loop condition ends
      // the loop.
      line = context.isIndexOutOfBound(lineIndex) ? line : context.getLine(lineIndex);
    }
    return lineIndex;
  }

  private String prepareDeanonymizedDocumentLines(String line,
                                                  BiFunction<Matcher, DocumentNew, String> deanonymizingFunction,
                                                  List<String> docLines,
                                                  String docLinePrefix,
                                                  ProcessingContext context,
                                                  String indent,
                                                  Pattern pattern) {
    // find() on the whole first line: any "d.d WORD/WORD" in it selects the column-based variant.
    return isDocumentWithNameAssociation(line) ?
        prepareDeanonymizedDocumentLinesWithNameAssociation(
            deanonymizingFunction, docLines, docLinePrefix, context, indent, pattern) :
        prepareDeanonymizedDocumentLines(deanonymizingFunction, docLines, docLinePrefix, context, indent, pattern);
  }

  private String prepareDeanonymizedSsrLines(String line,
                                             PersonDataField ssrField,
                                             List<String> ssrLines,
                                             String ssrLinePrefix,
                                             ProcessingContext context,
                                             String indent,
                                             Pattern pattern) {
    return isDocumentWithNameAssociation(line) ?
        prepareDeanonymizedSsrOrOsiLinesWithNameAssociation(
            ssrField, ssrLines, ssrLinePrefix, context, indent, pattern) :
        prepareDeanonymizedSsrOrOsiLines(ssrField, ssrLines, ssrLinePrefix, context, indent,  pattern);
  }

  private boolean isDocumentWithNameAssociation(String line) {
    return NAME_ASSOCIATION_PATTERN.matcher(line).find();
  }

  /**
   * Joins all lines, matches the fact and looks up the document by the captured value. If either
   * step fails, the original lines are returned joined by "\n".
   */
  private String prepareDeanonymizedDocumentLines(BiFunction<Matcher, DocumentNew, String> deanonymizingFunction,
                                                  List<String> docLines,
                                                  String docLinePrefix,
                                                  ProcessingContext context,
                                                  String indent,
                                                  Pattern pattern) {
    String documentPart = LinesUtils.trimAndJoin(docLines);
    Matcher docMatcher = pattern.matcher(documentPart);
    if (docMatcher.find()) {
      Optional<DocumentNew> passengerDocument = getDocument(context, pattern, docMatcher);
      if (passengerDocument.isPresent()) {
        StringBuilder lineBuilder = new StringBuilder();
        // The function writes "/" before every field, so prefix "  3.SSR DOCS YY HK1/P" followed
        // by "/C/N/.../F" rebuilds the full fact.
        String deanonymizedDocument = deanonymizingFunction.apply(docMatcher, passengerDocument.get());
        LinesUtils.splitToMultipleLines(docLinePrefix, indent, lineBuilder, deanonymizedDocument);
        return lineBuilder.toString();
      }
    }
    return String.join("\n", docLines);
  }

  private String prepareDeanonymizedDocumentLinesWithNameAssociation(BiFunction<Matcher, DocumentNew, String> deanonymizingFunction,
                                                                     List<String> docLines,
                                                                     String docLinePrefix,
                                                                     ProcessingContext context,
                                                                     String indent,
                                                                     Pattern pattern) {
    // Only the fact columns are joined for matching; the first line's name association is cut off
    // separately below.
    String documentPart = LinesUtils.trimAndJoin(docLines, DOCUMENT_WITH_NAME_ASSOCIATION_COLUMN_LENGTH);
    String nameAssociationPart =
        StringUtils.substring(docLines.get(0), DOCUMENT_WITH_NAME_ASSOCIATION_COLUMN_LENGTH, docLines.get(0).length()).trim();
    Matcher nameAssociationMatcher = NAME_ASSOCIATION_PATTERN.matcher(nameAssociationPart);
    Matcher docMatcher = pattern.matcher(documentPart);
    // Both the name association and the fact must match, otherwise the lines stay unchanged.
    if (nameAssociationMatcher.find() && docMatcher.find()) {
      Optional<DocumentNew> passengerDocument = getDocument(context, pattern, docMatcher);
      String anonymizedLastName = nameAssociationMatcher.group(PersonDataField.LASTNAME.getValue());
      Optional<List<GeneralPersonalData>> passengerOptional =
          dataRetriever.filterGeneralPassengerDataByLastName(context.getData(), anonymizedLastName);
      // Only the document decides whether the fact is rewritten. If the name cannot be restored,
      // the chunk stays empty and the document is still restored.
      if (passengerDocument.isPresent()) {
        StringBuilder lineBuilder = new StringBuilder();
        Optional<String> deanonymizedNameAssociation =
            passengerOptional.isPresent() ? displayPnrNamesHelper.deanonymizeFrequentFlyerName(passengerOptional.get()) : Optional.empty();
        String deanonymizedDocument = deanonymizingFunction.apply(docMatcher, passengerDocument.get());
        String nameAndSurnameChunk = "";
        if (deanonymizedNameAssociation.isPresent()) {
          // For id "1.1" and restored name "ABC/DEF" the chunk is "  1.1 ABC/DEF", 13 characters.
          // Anything past 29 characters is cut.
          nameAndSurnameChunk = StringUtils.substring(String.format("  %s %s", nameAssociationMatcher.group(PASSENGER_ID),
              deanonymizedNameAssociation.get()), 0, NAME_ASSOCIATION_COLUMN_LENGTH);
        }
        LinesUtils.splitToMultipleLinesWithNameAssociation(docLinePrefix, indent, lineBuilder, deanonymizedDocument, nameAndSurnameChunk);
        return lineBuilder.toString();
      }
    }
    return String.join("\n", docLines);
  }

  /**
   * Compared by identity with the static constant. The child pattern has no last-name group, and
   * asking for it would throw IllegalArgumentException, so children are found by birth date
   * instead.
   */
  private Optional<DocumentNew> getDocument(ProcessingContext context, Pattern pattern, Matcher docMatcher) {
    return pattern == SSR_CHILD_PATTERN ?
       dataRetriever.findDocumentByDocumentBirthDate(
        context.getData(), docMatcher.group(DocumentDataField.DATE_OF_BIRTH.getValue())) :
        dataRetriever.retrieveDocumentByDocumentSurname(
            context.getData(), docMatcher.group(DocumentDataField.LASTNAME.getValue()));
  }

  /**
   * Same flow as the document variant, but the stored value is found by field type and the
   * captured anonymized value, then used as is.
   */
  private String prepareDeanonymizedSsrOrOsiLines(PersonDataField ssrOrOsiField,
                                                  List<String> ssrOrOsiLines,
                                                  String ssrOrOsiLinePrefix,
                                                  ProcessingContext context,
                                                  String indent,
                                                  Pattern pattern) {
    String ssrOrOsiPart = LinesUtils.trimAndJoin(ssrOrOsiLines);
    Matcher ssrOrOsiMatcher = pattern.matcher(ssrOrOsiPart);
    if (ssrOrOsiMatcher.find()) {
      Optional<AnonymizedData> ssrOrOsiData =
          dataRetriever.findByTypeAndAnonymizedValue(context.getData(), ssrOrOsiField, ssrOrOsiMatcher.group(ssrOrOsiField.getValue()));
      if (ssrOrOsiData.isPresent()) {
        StringBuilder lineBuilder = new StringBuilder();
        // join with several arguments concatenates without a separator: "RES" and " NN1" give "RES
        // NN1", restoring the suffix the pattern required.
        String deanonymizedSsrOrOsi = ssrOrOsiField == PersonDataField.SSR_OTHS_RESIDENCE ?
            StringUtils.join(ssrOrOsiData.get().getData(), NAME_NUMBER_SUFFIX) : ssrOrOsiData.get().getData();
        LinesUtils.splitToMultipleLines(ssrOrOsiLinePrefix, indent, lineBuilder, deanonymizedSsrOrOsi);
        return lineBuilder.toString();
      }
    }
    return String.join("\n", ssrOrOsiLines);
  }

  /**
   * Column-based counterpart of prepareDeanonymizedSsrOrOsiLines. It rebuilds the fact after the
   * prefix and lays the restored name chunk out in the name column.
   */
  private String prepareDeanonymizedSsrOrOsiLinesWithNameAssociation(PersonDataField ssrOrOsiField,
                                                                     List<String> ssrOrOsiLines,
                                                                     String ssrOrOsiLinePrefix,
                                                                     ProcessingContext context,
                                                                     String indent,
                                                                     Pattern pattern) {
    String ssrOrOsiPart = LinesUtils.trimAndJoin(ssrOrOsiLines, DOCUMENT_WITH_NAME_ASSOCIATION_COLUMN_LENGTH);
    String nameAssociationPart =
        StringUtils.substring(ssrOrOsiLines.get(0), DOCUMENT_WITH_NAME_ASSOCIATION_COLUMN_LENGTH, ssrOrOsiLines.get(0).length()).trim();
    // For UMNR the prefix is rebuilt from the joined fact text so that it ends at the first slash.
    // If nothing matches, the prefix becomes "".
    ssrOrOsiLinePrefix = ssrOrOsiPart.contains(SSR_UMNR_PREFIX) ? buildUmnrPrefix(ssrOrOsiPart) : ssrOrOsiLinePrefix;
    Matcher nameAssociationMatcher = NAME_ASSOCIATION_PATTERN.matcher(nameAssociationPart);
    Matcher ssrOrOsiMatcher = pattern.matcher(ssrOrOsiPart);
    if (nameAssociationMatcher.find() && ssrOrOsiMatcher.find()) {
      Optional<AnonymizedData> ssrOrOsiData =
          dataRetriever.findByTypeAndAnonymizedValue(context.getData(), ssrOrOsiField, ssrOrOsiMatcher.group(ssrOrOsiField.getValue()));
      String anonymizedLastName = nameAssociationMatcher.group(PersonDataField.LASTNAME.getValue());
      Optional<List<GeneralPersonalData>> passengerOptional =
          dataRetriever.filterGeneralPassengerDataByLastName(context.getData(), anonymizedLastName);
      // The name lookup above runs regardless, but only stored SSR or OSI data decides whether
      // anything is rewritten.
      if (ssrOrOsiData.isPresent()) {
        StringBuilder lineBuilder = new StringBuilder();
        Optional<String> deanonymizedNameAssociation =
            passengerOptional.isPresent() ? displayPnrNamesHelper.deanonymizeFrequentFlyerName(passengerOptional.get()) : Optional.empty();
        String deanonymizedSsrOrOsi = ssrOrOsiField == PersonDataField.SSR_OTHS_RESIDENCE ?
            StringUtils.join(ssrOrOsiData.get().getData(), NAME_NUMBER_SUFFIX) : ssrOrOsiData.get().getData();
        String nameAndSurnameChunk = "";
        if (deanonymizedNameAssociation.isPresent()) {
          nameAndSurnameChunk = StringUtils.substring(String.format(StringUtils.join("  ", "%s %s"), nameAssociationMatcher.group(PASSENGER_ID),
              deanonymizedNameAssociation.get()), 0, NAME_ASSOCIATION_COLUMN_LENGTH);
        }
        LinesUtils.splitToMultipleLinesWithNameAssociation(ssrOrOsiLinePrefix, indent, lineBuilder, deanonymizedSsrOrOsi, nameAndSurnameChunk);
        return lineBuilder.toString();
      }
    }
    return String.join("\n", ssrOrOsiLines);
  }

  /**
   * Restores only the name association; the fact text itself is kept as read.
   */
  private String prepareDeanonymizedNameAssociationInNotValidFacts(List<String> ssrOrOsiLines,
                                                                   ProcessingContext context,
                                                                   String indent) {
    // The first 34 characters are kept untrimmed, indent included, and become the prefix of the
    // rebuilt line.
    String ssrOrOsiPart = StringUtils.substring(ssrOrOsiLines.get(0), 0, DOCUMENT_WITH_NAME_ASSOCIATION_COLUMN_LENGTH);
    String nameAssociationPart =
        StringUtils.substring(ssrOrOsiLines.get(0), DOCUMENT_WITH_NAME_ASSOCIATION_COLUMN_LENGTH, ssrOrOsiLines.get(0).length()).trim();
    Matcher nameAssociationMatcher = NAME_ASSOCIATION_PATTERN.matcher(nameAssociationPart);
    if (nameAssociationMatcher.find()) {
      String anonymizedLastName = nameAssociationMatcher.group(PersonDataField.LASTNAME.getValue());
      Optional<List<GeneralPersonalData>> passengerOptional =
          dataRetriever.filterGeneralPassengerDataByLastName(context.getData(), anonymizedLastName);
      StringBuilder lineBuilder = new StringBuilder();
      var deanonymizedNameAssociation =
          passengerOptional.flatMap(displayPnrNamesHelper::deanonymizeFrequentFlyerName);
      String nameAndSurnameChunk = "";
      if (deanonymizedNameAssociation.isPresent()) {
        // Infants keep their marker. Id "2.1" with name "ABC/DEF" gives "  2.1 I/ABC/DEF", and the
        // result is cut to 29 characters like the adult form.
        nameAndSurnameChunk = isInfant(nameAssociationMatcher) ? StringUtils.substring(String.format(StringUtils.join("  ", "%s %s%s"),
            nameAssociationMatcher.group(PASSENGER_ID),
            nameAssociationMatcher.group(INF_MARKER),
            deanonymizedNameAssociation.get()), 0, NAME_ASSOCIATION_COLUMN_LENGTH) : StringUtils.substring(String.format(StringUtils.join("  ", "%s %s"),
            nameAssociationMatcher.group(PASSENGER_ID),
            deanonymizedNameAssociation.get()), 0, NAME_ASSOCIATION_COLUMN_LENGTH);
      }
      // A single-line fact has no rest; otherwise the continuation lines are joined to follow the
      // prefix.
      String ssrOrOsiRest = isOneLineFact(ssrOrOsiLines) ? "" : LinesUtils.trimAndJoinExceptFirstLine(ssrOrOsiLines);
      LinesUtils.splitToMultipleLinesWithNameAssociation(ssrOrOsiPart, indent, lineBuilder, ssrOrOsiRest, nameAndSurnameChunk);
      return lineBuilder.toString();
    }
    return String.join("\n", ssrOrOsiLines);
  }

  private BiFunction<Matcher, DocumentNew, String> deanonymizeAdultDocument() {
    return deanonymizeDocument(DOCUMENT_DATA_FIELDS, false);
  }

  private BiFunction<Matcher, DocumentNew, String> deanonymizeInfantSsr() {
    return deanonymizeDocument(SSR_INFANT_DATA_FIELDS, true);
  }

  private BiFunction<Matcher, DocumentNew, String> deanonymizeChildSsr() {
    return deanonymizeDocument(SSR_CHILD_DATA_FIELDS, false);
  }
  
  /**
   * A null document is replaced by one with no data, so every field falls back to its matched
   * anonymized text. Infant output ends with the matched three-character suffix.
   */
  private BiFunction<Matcher, DocumentNew, String> deanonymizeDocument(List<DocumentDataField> documentFields, boolean isInfant) {
    return (docMatcher, doc) -> {
      StringBuilder stringBuilder = new StringBuilder();
      DocumentNew document = doc == null ? DocumentNew.builder().documentsData(Collections.emptyMap()).build() : doc;
      deanonymizeBasedOnDocumentDataFields(documentFields, docMatcher, stringBuilder, document);
      return isInfant ? stringBuilder.append(docMatcher.group("infantDocSuffix")).toString() : stringBuilder.toString();
    };
  }

  /**
   * Each field adds "/" and then either the matched anonymized text, when nothing is stored for
   * it, or the result of DateUtils.formatDocumentDate given the field type, stored holder and
   * matched text. Each field's value is used as a group name, so it must exist in the pattern in
   * use.
   */
  private void deanonymizeBasedOnDocumentDataFields(List<DocumentDataField> documentFields,
                                                    Matcher docMatcher,
                                                    StringBuilder stringBuilder,
                                                    DocumentNew document) {
    documentFields.forEach(docFieldType ->{
      DataHolder fieldDataHolder = document.getDocumentsData().getOrDefault(docFieldType.getValue(), DataHolder.EMPTY);
      stringBuilder.append("/").append(fieldDataHolder.isEmpty() ?
          docMatcher.group(docFieldType.getValue()) : DateUtils.formatDocumentDate(
              docFieldType, fieldDataHolder, docMatcher.group(docFieldType.getValue())));
    });
  }

  /**
   * For "12.SSR UMNR YY HK1/" the result is " 12.SSR UMNR YY HK1/", and for "3.SSR ..." it is "
   * 3.SSR ...". Either way the dot lands in the same column. Any length other than two, including
   * three digits, gets two spaces.
   */
  private String buildUmnrPrefix(String ssrPart) {
    String umnrPrefix = "";
    String seqNumber = "seqNumber";
    Pattern ssrUmnrMultilinePattern = Pattern.compile(String.format("(?<%s>\\d+)\\.%s[\\s\\w]+/", seqNumber, SSR_UMNR_PREFIX));
    Matcher umnrMatcher = ssrUmnrMultilinePattern.matcher(ssrPart);
    if (umnrMatcher.find()) {
      // keep the column alignment: two-digit sequence numbers get one leading space less
      umnrPrefix = isTwoDigitSeqNumber(umnrMatcher.group(seqNumber))
          ? StringUtils.join(" ", umnrMatcher.group()) : StringUtils.join("  ", umnrMatcher.group());
    }
    return umnrPrefix;
  }

  private boolean isOneLineFact(List<String> ssrLines) {
    return ssrLines.size() == 1;
  }

  /**
   * The infant marker group is optional and yields null when it did not take part in the match.
   */
  private boolean isInfant(Matcher nameAssociationMatcher) {
    return nameAssociationMatcher.group(INF_MARKER) != null;
  }

  private boolean isTwoDigitSeqNumber(String seqNumber) {
    return seqNumber.length() == 2;
  }

  /**
   * Only the double space becomes \s+; every other character of the prefix, including the single
   * spaces, stays literal.
   */
  private static String othsPrefixToRegex() {
    return SSR_OTHS_PREFIX.replace("  ", "\\s+");
  }
}
