package com.renrinix.minikitneo2.android.bluetooth;

/**
 * Builds the text commands for the device. Each feature has a request, which is "GET " + path,
 * plus "?arg=value" for setters, and a path, which is the same string without the "GET " prefix or
 * the argument. Build each pair from the same segments in the same order, or a path will no longer
 * match its request. Abstract, so it cannot be instantiated directly; every member is static.
 */
abstract class ConnectionSettings {
    
    /**
     * Not final. getRequestPi() and getPathPi() read this on every call, so any assignment to it
     * changes those strings from then on.
     */
    public static String pi_number = "pi_number";
    public static String color_battery_theme = "color";
    
    private static final String SET_TAG = "set";
    private static final String GET_TAG = "get";
    private static final String API_TAG = "api";
    /**
     * Every request starts with this verb and its trailing space, setters included. Whether it
     * reads or writes is carried by the last segment, get or set.
     */
    private static final String GET_REQUEST = "GET ";
    private static final String SEPARATOR = "/";
    /**
     * Goes straight after the final set segment, with no separator: ".../set?arg=true". Booleans
     * are appended as the words true or false.
     */
    private static final String ARG_TAG = "?arg=";

    public static final String software_version_tag = "software_version";
    public static final String software_language_tag = "software_language";
    public static final String enabled_tag = "enabled";
    public static final String double_hfp_mode_tag = "double_hfp";
    public static final String main_phone_tag = "main_phone";
    public static final String secondary_phone_tag = "secondary_phone";
    public static final String is_main_phone_tag = "is_main_phone";
    public static final String name_tag = "name";
    public static final String value_tag = "value";
    public static final String change_tag = "change";
    public static final String play_tag = "play";
    public static final String prompt_custom_tag = "prompt_custom";
    public static final String turnon_tag = "turnon";
    public static final String turnoff_tag = "turnoff";
    public static final String reset_tag = "reset";
    public static final String record_tag = "record";
    public static final String inccall_tag = "inccall";
    public static final String outcall_tag = "outcall";
    public static final String notification_tag = "notification";
    public static final String record_inprogress_tag = "recordinprogress";
    public static final String record_successful_tag = "recordsuccessful";
    public static final String rejectcall_tag = "rejectcall";
    public static final String voice_recognition_tag = "voice_recognition_choice";
    /**
     * These two are argument values, not path segments. getRequestSetVoiceRecognitionMode() sends
     * them capitalized after ?arg=.
     */
    public static final String phone_tag = "Phone";
    public static final String minikit_tag = "Minikit";
    public static final String connection_busy =  "connection_busy";
    public static final String statistics = "statistics";
    /**
     * Same text as reset_tag; both produce the segment reset.
     */
    public static final String reset = "reset";
    // the calls duration values
    public static final String nbcalls_duration = "nbcalls_duration";
    public static final String wbcalls_duration = "wbcalls_duration";
    /**
     * The Java name is shorter than the segment sent, which is fakewbcalls_duration. Match replies
     * on the value, not the name.
     */
    public static final String fwbcalls_duration = "fakewbcalls_duration";
    // the calls percent values
    public static final String nbcalls_percent = "nbcalls_percent";
    public static final String wbcalls_percent = "wbcalls_percent";
    public static final String fwbcalls_percent = "fakewbcalls_percent";
    // the noises values
    public static final String noise_level = "noise_level";
    public static final String noise_reduction = "noise_reduction";
    // the noises max values
    public static final String noise_level_max = "noise_level_max";
    public static final String noise_reduction_max = "noise_reduction_max";
    public static final String magicwords_tag = "magicwords";
    public static final String trackers_tag = "trackers";

    public static final String battery_level_tag = "battery_level";

    // Responses
    public static final String RESPONSE = "answer";
    public static final String RESPONSE_NOTIFY = "notify";
    public static final String RESPONSE_ERROR = "error";
    public static final String RESPONSE_PATH = "path";

    /**
     * Get the Software version
     * @return The request to send
     */
    public static String getRequestGetSoftwareVersion() {
        // Yields "GET /api/software_version/get"; getPathGetSoftwareVersion() is the same without
        // the leading "GET ".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(software_version_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the path for the Software version
     * @return The path
     */
    public static String getPathGetSoftwareVersion() {
        // Same segments as getRequestGetSoftwareVersion() minus the "GET " prefix:
        // "/api/software_version/get".
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(software_version_tag).append(SEPARATOR).append(GET_TAG).toString();
    }


    /**
     * Get the pi number
     * @return The request to send
     */
    public static String getRequestPi() {
        // With the initial value of pi_number this is "GET /api/pi_number/get". Reassigning the
        // field changes this request and getPathPi() together.
        return GET_REQUEST + SEPARATOR + API_TAG + SEPARATOR + pi_number + SEPARATOR + GET_TAG;
    }

    /**
     * Get the path for the pi number
     * @return The path
     */
    public static String getPathPi() {
        return SEPARATOR + API_TAG + SEPARATOR + pi_number + SEPARATOR + GET_TAG;
    }

    /**
     * Get the language
     * @return The request to send
     */
    public static String getRequestGetSoftwareLanguage() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(software_language_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the path for the language
     * @return The path
     */
    public static String getPathGetSoftwareLanguage() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(software_language_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the options for the Double HFP Mode
     * @return The request to send
     */
    public static String getRequestGetHFPOptions() {
        // "GET /api/double_hfp/get". The missing enabled segment is what separates this from
        // getRequestGetHFPMode().
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the path for the Double HFP Mode
     * @return The path
     */
    public static String getPathGetHFPOptions() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get current Double HFP Mode
     * @return The request to send
     */
    public static String getRequestGetHFPMode() {
        // One segment deeper than getRequestGetHFPOptions(): "GET /api/double_hfp/enabled/get"
        // rather than "GET /api/double_hfp/get".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the path for current Double HFP Mode
     * @return The path
     */
    public static String getPathGetHFPMode() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(GET_TAG).toString();
    }


    /**
     * Get the request to set the Double HFP Mode
     * @param enable State of Double HFP Mode to set
     * @return The request to send
     */
    public static String getRequestSetHFPMode(boolean enable) {
        // The boolean turns into text by concatenation, so enable=false gives "GET
        // /api/double_hfp/enabled/set?arg=false". getPathSetHFPMode() is this string minus "GET "
        // and "?arg=false".
        return GET_REQUEST + SEPARATOR + API_TAG + SEPARATOR + double_hfp_mode_tag + SEPARATOR + enabled_tag + SEPARATOR + SET_TAG + ARG_TAG + enable;
    }

    /**
     * Get the path to set the Double HFP Mode
     * @return The path
     */
    public static String getPathSetHFPMode() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the request to set the Main phone
     * @return The request to send
     */
    public static String getRequestSetMainPhone() {
        // The argument is fixed to true: "GET /api/double_hfp/main_phone/set?arg=true".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(main_phone_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append(true).toString();
    }

    /**
     * Get the path to set the Main phone
     * @return The path
     */
    public static String getPathSetMainPhone() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(main_phone_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the current Main phone State
     * @return The request to send
     */
    public static String getRequestMainPhoneState() {
        // Reads is_main_phone, a different segment from the main_phone used to set it: "GET
        // /api/double_hfp/is_main_phone/get".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(is_main_phone_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the path for the current Main phone State
     * @return The path
     */
    public static String getPathMainPhoneState() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(is_main_phone_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the request to change the Main phone
     * @return The request to send
     */
    public static String getRequestsChangeMainPhone() {
        // The change segment sits between main_phone and set, which keeps this distinct from
        // getRequestSetMainPhone(): "GET /api/double_hfp/main_phone/change/set?arg=true".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(main_phone_tag).append(SEPARATOR).append(change_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append(true).toString();
    }

    /**
     * Get the path to change the Main phone
     * @return The path
     */
    public static String getPathChangeMainPhone() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(main_phone_tag).append(SEPARATOR).append(change_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the path of the Secondary phone notification
     * @return The path
     */
    public static String getPathGetSecondaryPhone() {
        // A notification path rather than a request, and it ends in set:
        // "/api/double_hfp/secondary_phone/notification/set".
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(double_hfp_mode_tag).append(SEPARATOR).append(secondary_phone_tag).append(SEPARATOR).append(notification_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the request to play a Prompt Custom on Power On
     * @return The request to send
     */
    public static String getRequestsPlayTurnOn() {
        // Every prompt_custom request has five segments after api, in this order: prompt_custom,
        // turnon or turnoff, play/reset/record, enabled, set. Each one sends arg=true, for example
        // "GET /api/prompt_custom/turnon/play/enabled/set?arg=true".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnon_tag).append(SEPARATOR).append(play_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append(true).toString();
    }

    /**
     * Get the path to play a Prompt Custom on Power On
     * @return The path
     */
    public static String getPathPlayTurnOn() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnon_tag).append(SEPARATOR).append(play_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the request to reset a Prompt Custom on Power On
     * @return The request to send
     */
    public static String getRequestsResetTurnOn() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnon_tag).append(SEPARATOR).append(reset_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append(true).toString();
    }

    /**
     * Get the path to reset a Prompt Custom on Power On
     * @return The path
     */
    public static String getPathResetTurnOn() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnon_tag).append(SEPARATOR).append(reset_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the request to record a Prompt Custom on Power On
     * @return The request to send
     */
    public static String getRequestsRecordTurnOn() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnon_tag).append(SEPARATOR).append(record_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append(true).toString();
    }

    /**
     * Get the path to record a Prompt Custom on Power On
     * @return The path
     */
    public static String getPathRecordTurnOn() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnon_tag).append(SEPARATOR).append(record_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the request to play a Prompt Custom on Power Off
     * @return The request to send
     */
    public static String getRequestsPlayTurnOff() {
        // Same shape as getRequestsPlayTurnOn() with turnoff in place of turnon: "GET
        // /api/prompt_custom/turnoff/play/enabled/set?arg=true".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnoff_tag).append(SEPARATOR).append(play_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append(true).toString();
    }

    /**
     * Get the path to play a Prompt Custom on Power Off
     * @return The path
     */
    public static String getPathPlayTurnOff() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnoff_tag).append(SEPARATOR).append(play_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the request to reset a Prompt Custom on Power Off
     * @return The request to send
     */
    public static String getRequestsResetTurnOff() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnoff_tag).append(SEPARATOR).append(reset_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append(true).toString();
    }

    /**
     * Get the path to reset a Prompt Custom on Power Off
     * @return The path
     */
    public static String getPathResetTurnOff() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnoff_tag).append(SEPARATOR).append(reset_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the request to record a Prompt Custom on Power Off
     * @return The request to send
     */
    public static String getRequestsRecordTurnOff() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnoff_tag).append(SEPARATOR).append(record_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append(true).toString();
    }

    /**
     * Get the path to record a Prompt Custom on Power Off
     * @return The path
     */
    public static String getPathRecordTurnOff() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(turnoff_tag).append(SEPARATOR).append(record_tag).append(SEPARATOR).append(enabled_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Set record started notification
     * @return The path
     */
    public static String getPathRecordStarted() {
       // The segment is recordinprogress, and there is no turnon or turnoff segment:
       // "/api/prompt_custom/recordinprogress/notification/set".
       return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(record_inprogress_tag).append(SEPARATOR).append(notification_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Set record finished notification
     */
    public static String getPathRecordFinished() {
        // Like the in-progress path, this has no turnon or turnoff segment:
        // "/api/prompt_custom/recordsuccessful/notification/set".
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(prompt_custom_tag).append(SEPARATOR).append(record_successful_tag).append(SEPARATOR).append(notification_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Set Call Rejected notification
     */
    public static String getPathCallRejected() {
        // Sits directly under api, not under prompt_custom or double_hfp:
        // "/api/rejectcall/notification/set".
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(rejectcall_tag).append(SEPARATOR).append(notification_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the request to get the voice recognition mode
     * @return The request to send
     */
    public static String getRequestVoiceRecognitionMode() {
        // "GET /api/voice_recognition_choice/get". The set request shares this segment but ends in
        // set?arg= instead of get.
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(voice_recognition_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the path for the voice recognition mode
     * @return The path
     */
    public static String getPathVoiceRecognitionMode() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(voice_recognition_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the request to set the voice recognition mode
     * @param newMode true for the Minikit, false for the phone
     * @return The request to send
     */
    public static String getRequestSetVoiceRecognitionMode(boolean newMode) {
        StringBuilder mStringBuilder = new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(voice_recognition_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG);
        // newMode true appends Minikit and false appends Phone, so the argument is a capitalized
        // word rather than true/false: "GET /api/voice_recognition_choice/set?arg=Minikit".
        if (newMode) mStringBuilder.append(minikit_tag);
        else mStringBuilder.append(phone_tag);
        return mStringBuilder.toString();
    }

    /**
     * Get the path to set the voice recognition mode
     * @return The path
     */
    public static String getPathSetVoiceRecognitionMode() {
        // The path carries no argument, so one path covers both the Minikit and the Phone value.
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(voice_recognition_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the current connection state
     * @return The request to get connection state
     */
    public static String getConnectionState() {
        // Returns the request that asks for the state, not the state itself: "GET
        // /api/connection_busy/get".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(connection_busy).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the path of the current connection state
     * @return The path to get connection state
     */
    public static String getPathConnectionState() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(connection_busy).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get nb calls duration
     * @return The path to get nb call duration
     */
    public static String getPathNBCallDuration() {
        // Statistics paths put the counter name between statistics and get:
        // "/api/statistics/nbcalls_duration/get".
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(nbcalls_duration).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get nb calls duration
     * @return The request to get nb call duration
     */
    public static String getNBCallDuration() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(nbcalls_duration).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get nb calls percent
     * @return The path to get nb call percent
     */
    public static String getPathNBCallPercent() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(nbcalls_percent).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get nb calls percent
     * @return The request to get nb call percent
     */
    public static String getNBCallPercent() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(nbcalls_percent).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get wb calls duration
     * @return The path to get wb call duration
     */
    public static String getPathWBCallDuration() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(wbcalls_duration).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get wb calls duration
     * @return The request to get wb call duration
     */
    public static String getWBCallDuration() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(wbcalls_duration).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get wb calls percent
     * @return The path to get wb call percent
     */
    public static String getPathWBCallPercent() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(wbcalls_percent).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get wb calls percent
     * @return The request to get wb call percent
     */
    public static String getWBCallPercent() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(wbcalls_percent).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get fwb call duration
     * @return The request to get fwb call duration
     */
    public static String getFWBCallDuration() {
        // Sends the fakewbcalls_duration segment: "GET /api/statistics/fakewbcalls_duration/get".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(fwbcalls_duration).append(SEPARATOR).append(GET_TAG).toString();
    }


    /**
     * Get fwb call duration
     * @return The request path to get fwb call duration
     */
    public static String getPathFWBCallDuration() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(fwbcalls_duration).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get fwb call percent
     * @return The request to get fwb call percent
     */
    public static String getFWBCallPercent() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(fwbcalls_percent).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get fwb call percent
     * @return The request path to get fwb call percent
     */
    public static String getPathFWBCallPercent() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(fwbcalls_percent).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get noise level
     * @return The request to get noise level
     */
    public static String getNoiseLevel() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(noise_level).append(SEPARATOR).append(GET_TAG).toString();
    }


    /**
     * Get Noise level
     * @return The request path to get noise level
     */
    public static String getPathNoiseLevel() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(noise_level).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get noise reduction
     * @return The request to get noise reduction
     */
    public static String getNoiseReduction() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(noise_reduction).append(SEPARATOR).append(GET_TAG).toString();
    }


    /**
     * Get Noise reduction
     * @return The request path to get noise reduction
     */
    public static String getPathNoiseReduction() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(noise_reduction).append(SEPARATOR).append(GET_TAG).toString();
    }



    /**
     * Get Noise level max
     * @return The request to get noise level max
     */
    public static String getNoiseLevelMax() {
        // noise_level_max is a whole segment of its own, not a suffix after noise_level: "GET
        // /api/statistics/noise_level_max/get".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(noise_level_max).append(SEPARATOR).append(GET_TAG).toString();
    }


    /**
     * Get Noise level max
     * @return The request path to get noise level max
     */
    public static String getPathNoiseLevelMax() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(noise_level_max).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get Noise reduction max
     * @return The request to get noise reduction max
     */
    public static String getNoiseReductionMax() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(noise_reduction_max).append(SEPARATOR).append(GET_TAG).toString();
    }


    /**
     * Get Noise reduction max
     * @return The request path to get noise reduction max
     */
    public static String getPathNoiseReductionMax() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(statistics).append(SEPARATOR).append(noise_reduction_max).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Set the magic words on inccall
     * @return The request to set magic words on inccall
     */
    public static String getRequestSetMagicwordsInccall(boolean turnOn) {
        // turnOn is appended as true or false, so turnOn=false gives "GET
        // /api/magicwords/inccall/set?arg=false".
        return GET_REQUEST + SEPARATOR + API_TAG + SEPARATOR + magicwords_tag + SEPARATOR + inccall_tag + SEPARATOR + SET_TAG + ARG_TAG + turnOn;

    }

    /**
     * Set the magic words on inccall
     * @return The path to set magic words on inccall
     */
    public static String getPathSetMagicwordsInccall() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(magicwords_tag).append(SEPARATOR).append(inccall_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the magic words state on inccall
     * @return The request to get magic words state on inccall
     */
    public static String getMagicwordsInccall() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(magicwords_tag).append(SEPARATOR).append(inccall_tag).append(SEPARATOR).append(GET_TAG).toString();

    }

    /**
     * Get the magic words state on inccall
     * @return The path to get magic words state on inccall
     */
    public static String getPathMagicwordsInccall() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(magicwords_tag).append(SEPARATOR).append(inccall_tag).append(SEPARATOR).append(GET_TAG).toString();
    }


    /**
     * Set the magic words on outcall
     * @return The request to set magic words on outcall
     */
    public static String getRequestSetMagicwordsOutcall(boolean turnOn) {
        // Same as the inccall setter with outcall in its place: "GET
        // /api/magicwords/outcall/set?arg=true" when turnOn is true.
        return GET_REQUEST + SEPARATOR + API_TAG + SEPARATOR + magicwords_tag + SEPARATOR + outcall_tag + SEPARATOR + SET_TAG + ARG_TAG + turnOn;

    }

    /**
     * Set the magic words on outcall
     * @return The path to set magic words on outcall
     */
    public static String getPathSetMagicwordsOutcall() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(magicwords_tag).append(SEPARATOR).append(outcall_tag).append(SEPARATOR).append(SET_TAG).toString();
    }

    /**
     * Get the magic words state on outcall
     * @return The request to get magic words state on outcall
     */
    public static String getMagicwordsOutcall() {
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(magicwords_tag).append(SEPARATOR).append(outcall_tag).append(SEPARATOR).append(GET_TAG).toString();

    }

    /**
     * Get the magic words state on outcall
     * @return The path to get magic words state on outcall
     */
    public static String getPathMagicwordsOutcall() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(magicwords_tag).append(SEPARATOR).append(outcall_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the Trackers
     * @return the trackers request
     */
    public static String getTrackers() {
        // "GET /api/trackers/get". The reset request in getResetTrackers() adds a reset segment
        // before set.
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(trackers_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the Trackers
     * @return the trackers path
     */
    public static String getPathTrackers() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(trackers_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the request to reset the Trackers
     * @return the reset request
     */
    public static String getResetTrackers() {
        // The reset argument is the digit 1, not the word true used by the other setters: "GET
        // /api/trackers/reset/set?arg=1".
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(trackers_tag).append(SEPARATOR).append(reset_tag).append(SEPARATOR).append(SET_TAG).append(ARG_TAG).append("1").toString();
    }

    /**
     * Get the battery level
     * @return the battery level request
     */
    public static String getBatteryLevel() {
        // "GET /api/battery_level/get"; the matching path drops the "GET " prefix.
        return new StringBuilder(GET_REQUEST).append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(battery_level_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the battery level
     * @return the battery level path
     */
    public static String getPathBatteryLevel() {
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(battery_level_tag).append(SEPARATOR).append(GET_TAG).toString();
    }

    /**
     * Get the battery level notifications
     * @return the battery level notifications path
     */
    public static String getPathBatteryLevelNotifications() {
        // A set path under battery_level, alongside the get path from getPathBatteryLevel():
        // "/api/battery_level/notification/set".
        return new StringBuilder().append(SEPARATOR).append(API_TAG).append(SEPARATOR).append(battery_level_tag).append(SEPARATOR).append(notification_tag).append(SEPARATOR).append(SET_TAG).toString();
    }
}
