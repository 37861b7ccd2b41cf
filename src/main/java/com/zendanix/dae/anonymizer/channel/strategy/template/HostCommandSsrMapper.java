/*
 * Rewrites a host command made of "§"-separated entries, sending each entry that carries a
 * passenger id after a dash to an SSRMapper and leaving the other entries as they are. When the
 * variables hold no PNR, the input comes back unchanged. The one-argument constructor adds a
 * postfix-preserving flag to the arguments before it builds the SSRMapper.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class HostCommandSsrMapper implements MapLaterCompatible {
    private final SSRMapper ssrMapper;

    HostCommandSsrMapper(String[] args) {
        this(args, new SSRMapper(getSSRMapperArgs(args)));
    }

    private static String[] getSSRMapperArgs(String[] args) {
        // The copy is one slot longer, so the extra flag goes last and the given arguments keep
        // their positions.
        String[] ssrMapperArgs = Arrays.copyOf(args, args.length + 1);
        ssrMapperArgs[ssrMapperArgs.length - 1] = "preservePostfix=true";
        return ssrMapperArgs;
    }

    HostCommandSsrMapper(String[] args, SSRMapper ssrMapper) {
        this.ssrMapper = ssrMapper;
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        return variables.getPnr().map(pnrData -> {
            String [] parts = value.strip().split("§");
            List<String> entries = Arrays.stream(parts).map(entry -> extractPaxIdFromEntry(entry)
                            .map(paxId -> this.ssrMapper.map(entry.substring(1,5), pnrData, paxId, entry, variables, scr))
                    .orElse(entry)).collect(Collectors.toList());
            return String.join("§", entries);

        }).orElse(value);
    }

    public Optional<String> extractPaxIdFromEntry(String entry) {
        // An entry must contain exactly one dash: "ABCD-1" yields "1", while "ABCD" or "ABCD-1-2"
        // yield empty, and those entries pass through unmapped.
        return entry.split("-").length == 2 ?
                Optional.of(entry.split("-")[1]) :
                Optional.empty();
    }
}
