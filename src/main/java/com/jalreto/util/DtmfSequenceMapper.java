package com.jalreto.util;

/**
 * Maps a dialled number or DTMF sequence for sending: DtmfMapper for the client's own plus
 * replacement, AastraDtmfMapper for the Aastra PBX's exchange codes and login prefix.
 */
public interface DtmfSequenceMapper {

	/** Replaces '+' for the given context ("DTMF_MAPPING_INBAND" or "DTMF_MAPPING_SIP"). */
	String map(String dtmfSequence, String context);

	/** Puts the dialling prefix in front of the number where one applies. */
	String applyPrefix(String dtmfSequence);

	/** The complete sequence to dial for the number. */
	String applySuffix(String dtmfSequence);
}
