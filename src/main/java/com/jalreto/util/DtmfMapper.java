package com.jalreto.util;

import com.jalreto.mcclient.ClientSettings;

/**
 * This class provides methods to map DTMF sequences for different 
 * contexts such as inband and SIP. The mapping for INBAND is fetched 
 * from the ClientSettings and the SIP mapping string is predefined to A.  
 *  
 *   DTMF_MAPPING_INBAND - '+' will be mapped to ClientSettings.getPlusReplacement()
 *   DTMF_MAPPING_SIP    - '+' will be mapped to 'A' 
 *
 */

public final class DtmfMapper implements DtmfSequenceMapper {

	private static final String TAG = "FmcDtmfMapper";

   /*
	* mapToInband
	* 
	* Returns the input string after replacing '+' with ClientSettings.getPlusReplacement()
	* 
	* @param sequence  DTMF sequence. 
	* @return return mapped sequence as per dtmfInbandMappings 
	* 
	*/
	private static String mapToInband(String sequence) {
		// If the replacement setting throws, the error is logged and the sequence is returned
		// unchanged with '+' kept.
		try{
		  sequence = sequence.replace("+", ClientSettings.getPlusReplacement());
		} catch(Exception e) {
			AppUtils.logException(TAG, "dtmfInbandMappings: Exception occurred: ", e);
		}
		return sequence;
	}

  /*
	* dtmfSipInfoMappings 
	* 
	* Returns the input string after replacing '+' with 'A'
	* 
	* @param sequence  DTMF sequence. 
	* @return return mapped sequence as per dtmfSiPInfoMappings 
	* 
	*/
	private static String mapToSipInfo(String sequence) {
		try{
			sequence = sequence.replace("+", "A");
		}  catch(Exception e) {
			AppUtils.logException(TAG, "dtmfSipInfoMappings: Exception occurred: ", e);
		}
		return sequence;
	}

	/* (non-Javadoc)
	 * @see com.jalreto.util.DtmfSequenceMapper#map(java.lang.String, java.lang.String)
	 */
	@Override
	public String map(String dtmfSeq, String context) {
		String followprefix = dtmfSeq;
		
		if (context.equalsIgnoreCase("DTMF_MAPPING_INBAND")) {
			followprefix = mapToInband(dtmfSeq);
		} else if (context.equalsIgnoreCase("DTMF_MAPPING_SIP")) {
			followprefix = mapToSipInfo(dtmfSeq);
		} else {
			throw new IllegalArgumentException("Invalid context for dtmf mapping: " + context);
		}
		return followprefix;
	}
	
	
	/* (non-Javadoc)
	 * @see com.jalreto.util.DtmfSequenceMapper#applyPrefix(java.lang.String)
	 */
	@Override
	public String applyPrefix(String dtmfSequence) {
		return dtmfSequence;
	}
	
	/* (non-Javadoc)
	 * @see com.jalreto.util.DtmfSequenceMapper#applySuffix(java.lang.String)
	 */
	@Override
	public String applySuffix(String dtmfSequence) {
		return dtmfSequence;
	}
}
