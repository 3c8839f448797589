/*
 * Holds 23 compile-time int constants declared in ascending value order. Their values run from
 * 2131623936 to 2131623958 with no gaps or repeats. Javac inlines each value into the classes that
 * read it, so a changed number only reaches those callers once they are rebuilt.
 */
package com.jalreto.mcclient.gui;

public final class ArrayResources {
    /**
     * Each name and name_value pair takes two consecutive numbers, for example log_level
     * 2131623936 and log_level_value 2131623937, while constants such as call_type_preselection
     * and jitter_buffer have no _value partner.
     */
    public static final int log_level             = 2131623936;
    public static final int log_level_value       = 2131623937;
    public static final int network_modes         = 2131623938;
    public static final int network_modes_value   = 2131623939;
    public static final int gprs_settings         = 2131623940;
    public static final int gprs_settings_value   = 2131623941;
    public static final int dial_modes            = 2131623942;
    public static final int dial_modes_value      = 2131623943;
    public static final int aastra_dialmode       = 2131623944;
    public static final int aastra_dialmode_value = 2131623945;
    public static final int call_type_preselection= 2131623946;
    public static final int jitter_buffer         = 2131623947;
    public static final int protocols             = 2131623948;
    public static final int voip_codecs_cpu_fast  = 2131623949;
    public static final int voip_codecs_cpu_slow  = 2131623950;
    public static final int presence_states       = 2131623951;
    public static final int presence_telecom_italia_states = 2131623952;
    public static final int presence_amc_states   = 2131623953;
    public static final int history_types         = 2131623954;
    public static final int mic_volume            = 2131623955;
    public static final int mic_volume_value      = 2131623956;
    public static final int hidden_settings       = 2131623957;
    public static final int removed_settings      = 2131623958;
}
