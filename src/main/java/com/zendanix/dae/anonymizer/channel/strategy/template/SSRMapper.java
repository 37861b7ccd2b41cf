/*
 * Routes a special service request or OSI value to the mapper for its type and returns that
 * mapper's result. The type is chosen from the ssrType, serviceType and msgType variables. The
 * public constructor builds the sub-mappers from the same arguments: PassportDataMapper gets them
 * all, the others only whether type=request is present; the package constructor takes ready-made
 * mappers. Values pass through unchanged when the variables hold no PNR or no passenger id, or
 * when the type has no mapper.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Arrays;

public class SSRMapper implements MapLaterCompatible {

    private final PassportDataMapper passportDataMapper;
    private final ChildSsrMapper childSsrMapper;
    private final InfantSsrMapper infantSsrMapper;
    private final CtceCtcmSsrMapper ctceCtcmSsrMapper;

    private final OsiSsrMapper osiSsrMapper;

    private final UmnrSsrMapper umnrSsrMapper;
    private final OthsSsrMapper othsSsrMapper;

    private final boolean hasSMSINFO;
    private final boolean hasOTHSSSR;
    private final boolean useFirstWordOfFirstName;
    private final boolean preservePostfix;
    private final boolean trustPaxId;

    public SSRMapper(String... args) {
        this(args, new PassportDataMapper(args), new ChildSsrMapper(extractIsRequestParameter(args)), new InfantSsrMapper(extractIsRequestParameter(args)),
            new CtceCtcmSsrMapper(extractIsRequestParameter(args)), new OsiSsrMapper(extractIsRequestParameter(args)), new UmnrSsrMapper(extractIsRequestParameter(args)),
            new OthsSsrMapper(extractIsRequestParameter(args)));
    }

    SSRMapper(String[] args, PassportDataMapper passportDataMapper, ChildSsrMapper childSsrMapper, InfantSsrMapper infantSsrMapper,
              CtceCtcmSsrMapper ctceCtcmSsrMapper,
              OsiSsrMapper osiSsrMapper,
              UmnrSsrMapper umnrSsrMapper,
              OthsSsrMapper othsSsrMapper) {
        useFirstWordOfFirstName = Arrays.asList(args).contains("useFirstWordOfFirstName=true");
        preservePostfix = Arrays.asList(args).contains("preservePostfix=true");
        trustPaxId = Arrays.asList(args).contains("trustPaxId=true");
        // Both flags come from the same anonymizeAndUpdate=true argument; one goes to the OSI
        // mapper, the other to the OTHS mapper.
        hasSMSINFO = Arrays.asList(args).contains("anonymizeAndUpdate=true");
        hasOTHSSSR = Arrays.asList(args).contains("anonymizeAndUpdate=true");
        this.passportDataMapper = passportDataMapper;
        this.childSsrMapper = childSsrMapper;
        this.infantSsrMapper = infantSsrMapper;
        this.ctceCtcmSsrMapper = ctceCtcmSsrMapper;
        this.osiSsrMapper = osiSsrMapper;
        this.umnrSsrMapper = umnrSsrMapper;
        this.othsSsrMapper = othsSsrMapper;
    }

    private static boolean extractIsRequestParameter(String[] args) {
        return Arrays.asList(args).contains("type=request");
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        // Without an ssrType the value NONE reaches the default branch unless the OSI test
        // matches.
        Object ssrType = variables.getOrDefault("ssrType", "NONE");
        return variables.getPnr()
            .map(pnrData -> variables.getPaxId()
                .map(paxId -> map(ssrType, pnrData, paxId, value, variables, scr))
                .orElse(value)
            ).orElse(value);
    }

    String map(Object ssrType, PnrData pnrData, String paxId, String value, Variables variables, SharedContextReference scr) {

        // The OSI test runs before the switch, so an OSI message goes to the OSI mapper whatever
        // its ssrType.
        if (isOSI(variables, ssrType)) {
            return osiSsrMapper.map(value, ssrType, pnrData,hasSMSINFO, scr, variables);
        }

        // Only the listed codes, after trimming, have mappers; CTCE and CTCM share one, which also
        // receives the code.
        switch (ssrType.toString().trim()) {

            case "INFT":
                return infantSsrMapper.mapInfant(value, pnrData);

            case "CHLD":
                return childSsrMapper.map(value, pnrData, paxId);
            case "DOCS":
                return passportDataMapper.map(value, paxId, pnrData,useFirstWordOfFirstName, preservePostfix, trustPaxId);

            case "CTCE":
            case "CTCM":
                return ctceCtcmSsrMapper.map(value, pnrData, ssrType);

            case "UMNR":
                return umnrSsrMapper.map(value, paxId, pnrData);

            case "OTHS":
                return othsSsrMapper.map(value, pnrData,hasOTHSSSR, scr, variables);

            default:
                return value;
        }
    }

    private boolean isOSI(Variables variables, Object ssrType) {
        // && binds tighter than ||, so this is true in three cases: msgType O with serviceType
        // other than SSR; serviceType OSI with msgType other than S; or ssrType OSI. Example: with
        // serviceType missing and msgType O, serviceType defaults to NONE, not SSR, so the value
        // counts as OSI.
        return (!variables.getOrDefault("serviceType", "NONE").toString().equals("SSR") && variables.getOrDefault("msgType", "NONE").toString().equals("O")) || variables.getOrDefault("serviceType", "NONE").toString().equals("OSI") && !variables.getOrDefault("msgType", "NONE").toString().equals("S") || ssrType.toString().trim().equals("OSI");
    }
}
