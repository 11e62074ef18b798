package com.mivivio.prime.primeSettings;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Pairs an Olson zone name, used to find a display string, with the POSIX TZ rule string given
 * alongside it. Both fields are set only in the constructor and have no setters.
 */
public class TimeZone {
    private String mOlsonString;
    private String mPosixString;

    /**
     * Neither string is checked: the POSIX string may be empty, as in the Director list, and a
     * null Olson name makes toString throw.
     */
    public TimeZone(String olsonString, String posixString) {
        mOlsonString = olsonString;
        mPosixString = posixString;
    }

    // The string resource name is the Olson name without '-', ' ' and '/'
    public String toString(Context context) {
        // Only '-', ' ' and '/' are stripped, so underscores and other characters stay in the
        // name. "America/Los Angeles" becomes "AmericaLosAngeles". The Director name
        // "America/Mexico_City" becomes "AmericaMexico_City", not "AmericaMexicoCity".
        // Pattern.quote makes each replaceAll match its character literally rather than as a
        // regex. A null Olson string throws NullPointerException here.
        String tz_name = mOlsonString.replaceAll(Pattern.quote("-"), "");
        tz_name = tz_name.replaceAll(Pattern.quote(" "), "");
        tz_name = tz_name.replaceAll(Pattern.quote("/"), "");
        // getIdentifier returns 0 when no string resource has this name, so a name with no
        // matching entry shows "Unknown" instead of throwing.
        int str_id = context.getResources().getIdentifier(tz_name, "string", context.getPackageName());
        if (str_id == 0) {
            // This fallback is a fixed literal, not a string resource, so it is never translated.
            return "Unknown";
        } else {
            return context.getString(str_id);
        }
    }

    public String getOlsonString() {
        return mOlsonString;
    }

    public String getPosixString() {
        return mPosixString;
    }

    // Falls back to GMT when no Prime time zone matches
    public static TimeZone getTimeZone(String olson, String posix) {
        // Only the Prime list is searched. Director entries, with their underscore names or empty
        // POSIX strings, never match here and fall through to GMT.
        TimeZone[] timezones = TimeZone.getPrimeTimeZones();
        for (TimeZone tz : timezones) {
            // Both strings must match exactly, case included, because several entries share one
            // POSIX string, such as the four "CET-1CEST" cities. A null argument never matches,
            // since equals is called on the table's own strings.
            if (tz.getOlsonString().equals(olson) && tz.getPosixString().equals(posix)) {
                return tz;
            }
        }
        // Built fresh on each fallback. It holds the same strings as the Prime "Africa/Freetown"
        // entry but is a different object, and this class does not override equals, so both == and
        // equals against list entries are false.
        return new TimeZone("Africa/Freetown","GMT0");
    }

    /**
     * Returns a new array on every call, so callers may reorder or change it without affecting
     * later calls. Olson names here use spaces where the tz database uses underscores ("America/St
     * Johns"), and getTimeZone compares them as written. In the POSIX strings a positive offset is
     * west of UTC: "VET4:30" is 4h 30min behind, "NPT-5:45" is 5h 45min ahead.
     */
    public static TimeZone[] getPrimeTimeZones() {
        //Example A: "ART3"             => Standard Time is 3 hours behind UTC
        //Example B: "BDT-6"            => Standard Time is 6 hours ahead of UTC
        //Example C: "NST3:30NDT,M3.2.0/0:01,M11.1.0/0:01" => Newfoundland Standard Time is 3h 30min behind UTC
        //  , it follows daylight saving time
        //  , in daylight saving time NDT (Newfoundland Daylight Time) is used [instead of NST]
        //  , daylight saving time starts: (in March - 3) (month 2nd week - 2) and (on day - 0) at 0:01
        //  , daylight saving time ends: (in November - 11) (month 1st week - 1) and (on day - 0) at 0:01
        //// ** Regional Timezones ** ////
        return new TimeZone[] {
            new TimeZone("Pacific/Midway","SST11"),           // UTC-11:00  Samoa Time
            new TimeZone("Pacific/Honolulu","HST10"),         // UTC-10:00  Hawaiian Time
            new TimeZone("America/Anchorage","AKST9AKDT,M3.2.0,M11.1.0"), // UTC-09:00  Alaskan Time
            new TimeZone("America/Los Angeles","PST8PDT,M3.2.0,M11.1.0"), // UTC-08:00  Pacific Time (US & Canada)
            new TimeZone("America/Tijuana","PST8PDT,M3.2.0,M11.1.0"),  // UTC-08:00  Pacific Time (Tijuana)
            new TimeZone("America/Phoenix","MST7"),           // UTC-07:00  Mountain Time, No DST (US)
            new TimeZone("America/Chihuahua","MST7MDT,M4.1.0,M10.5.0"),   // UTC-07:00  Mountain Time (Mexico)
            new TimeZone("America/Denver","MST7MDT,M3.2.0,M11.1.0"),   // UTC-07:00  Mountain Time (US & Canada)
            new TimeZone("America/Guatemala","CST6"),         // UTC-06:00  Central Time, No DST (Guatemala)
            new TimeZone("America/Chicago","CST6CDT,M3.2.0,M11.1.0"),  // UTC-06:00  US Midwest
            new TimeZone("America/Mexico City","CST6CDT,M4.1.0,M10.5.0"),  // UTC-06:00  Central Time (Mexico)
            new TimeZone("America/Regina","CST6"),            // UTC-06:00  Canada
            new TimeZone("America/Bogota","COT5"),            // UTC-05:00  Colombia
            new TimeZone("America/New York","EST5EDT,M3.2.0,M11.1.0"),      // UTC-05:00  US East Coast
            new TimeZone("America/Indiana/Indianapolis","EST5EDT,M3.2.0,M11.1.0"), // UTC-05:00 US East-Indiana
            new TimeZone("America/Halifax","AST4ADT,M3.2.0,M11.1.0"),             // UTC-04:00  Canada East (Atlantic)
            new TimeZone("America/Caracas","VET4:30"),        // UTC-04:30  Venezuela
            new TimeZone("America/Manaus","AMT4"),            // UTC-04:00  Brasilia -west
            new TimeZone("America/St Johns","NST3:30NDT,M3.2.0/0:01,M11.1.0/0:01"), // UTC-03:30 Newfoundland
            new TimeZone("America/Sao Paulo","BRT3BRST,M10.3.0/0,M2.3.0/0"), // UTC-03:00  Brasilia
            new TimeZone("America/Argentina/Buenos Aires","ART3"),// UTC-03:00  Argentina
            new TimeZone("America/Montevideo","UYT3UYST,M10.1.0,M3.2.0"),     // UTC-03:00  Uruguay
            new TimeZone("America/Noronha","FNT2"),           // UTC-02:00  Brasilia -east
            new TimeZone("Atlantic/Cape Verde","CVT1"),       // UTC-01:00  Cabo Verde
            new TimeZone("Atlantic/Azores","AZOT1AZOST,M3.5.0/0,M10.5.0/1"),       // UTC-01:00  Azores
            new TimeZone("Africa/Casablanca","WET0"),         // UTC       Marrakesh
            new TimeZone("Africa/Freetown","GMT0"),           // UTC       Greenwich Mean Time
            new TimeZone("Europe/London","GMT0BST,M3.5.0/1,M10.5.0"),         // UTC       Dublin, Edinburgh, Lisbon
            new TimeZone("Europe/Amsterdam","CET-1CEST,M3.5.0,M10.5.0/3"),       // UTC+01:00  Amsterdam
            new TimeZone("Europe/Belgrade","CET-1CEST,M3.5.0,M10.5.0/3"),        // UTC+01:00  Belgrade
            new TimeZone("Europe/Brussels","CET-1CEST,M3.5.0,M10.5.0/3"),        // UTC+01:00  Brussels
            new TimeZone("Europe/Sarajevo","CET-1CEST,M3.5.0,M10.5.0/3"),        // UTC+01:00  Sarajevo
            new TimeZone("Africa/Bangui","WAT-1"),            // UTC+01:00  West Central Africa
            new TimeZone("Europe/Athens","EET-2EEST,M3.5.0/3,M10.5.0/4"),        // UTC+02:00  Greece
            new TimeZone("Asia/Beirut","EET-2EEST,M3.5.0/0,M10.5.0/0"),         // UTC+02:00  Beirut
            new TimeZone("Africa/Tripoli","EET-2"),           // UTC+02:00  Libya
            new TimeZone("Africa/Harare","CAT-2"),            // UTC+02:00  Central Africa
            new TimeZone("Europe/Helsinki","EET-2EEST,M3.5.0/3,M10.5.0/4"),      // UTC+02:00  Helsinki
            new TimeZone("Europe/Minsk","EET-2EEST,M3.5.0,M10.5.0/3"),        // UTC+02:00  Minsk
            new TimeZone("Africa/Windhoek","WAT-1WAST,M9.1.0,M4.1.0"),        // UTC+02:00  Namibia WAT(+1)WAST(+2) Sep/Apr
            new TimeZone("Asia/Kuwait","AST-3"),              // UTC+03:00 Kuwait
            new TimeZone("Europe/Moscow","MSK-4"),            // UTC+04:00 Moscow
            new TimeZone("Africa/Nairobi","EAT-3"),           // UTC+03:00 East Africa
            new TimeZone("Asia/Tbilisi","GET-4"),             // UTC+04:00 Georgian Time
            new TimeZone("Asia/Muscat","GST-4"),              // UTC+04:00 Muscat
            new TimeZone("Asia/Baku","AZT-4AZST,M3.5.0/4,M10.5.0/5"),           // UTC+04:00 Azerbaijan Time
            new TimeZone("Asia/Yerevan","AMT-4AMST,M3.5.0,M10.5.0/3"),        // UTC+04:00 Armenia Time
            new TimeZone("Asia/Kabul","AFT-4:30"),            // UTC+04:30 Afghanistan
            new TimeZone("Asia/Yekaterinburg","YEKT-5YEKST,M3.5.0,M10.5.0/3"),      // UTC+05:00 Yekaterinburg
            new TimeZone("Asia/Karachi","PKT-5"),             // UTC+05:00 Karachi
            new TimeZone("Asia/Colombo","IST-5:30"),          // UTC+05:30 Sri Jayawardenepura
            new TimeZone("Asia/Kolkata","IST-5:30"),          // UTC+05:30 India Standard Time
            new TimeZone("Asia/Kathmandu","NPT-5:45"),        // UTC+05:45 Nepal
            new TimeZone("Asia/Almaty","ALMT-6"),             // UTC+06:00 Astana
            new TimeZone("Asia/Dhaka","BDT-6"),               // UTC+06:00 Bangladesh
            new TimeZone("Asia/Rangoon","MMT-6:30"),          // UTC+06:30 Yangon (Rangoon)
            new TimeZone("Asia/Bangkok","ICT-7"),             // UTC+07:00 Bangkok
            new TimeZone("Asia/Krasnoyarsk","KRAT-7KRAST,M3.5.0,M10.5.0/3"),    // UTC+07:00 Krasnoyarsk
            new TimeZone("Asia/Hong Kong","HKT-8"),           // UTC+08:00 Hong Kong
            new TimeZone("Asia/Kuala Lumpur","MYT-8"),        // UTC+08:00 Kuala Lumpur
            new TimeZone("Asia/Irkutsk","IRKT-8IRKST,M3.5.0,M10.5.0/3"),        // UTC+08:00 Irkutsk
            new TimeZone("Australia/Perth","WST-8"),          // UTC+08:00 Australia Western Standard Time
            new TimeZone("Asia/Taipei","CST-8"),              // UTC+08:00 Taipei
            new TimeZone("Asia/Tokyo","JST-9"),               // UTC+09:00 Tokyo
            new TimeZone("Asia/Seoul","KST-9"),               // UTC+09:00 Seoul
            new TimeZone("Asia/Yakutsk","YAKT-9YAKST,M3.5.0,M10.5.0/3"),        // UTC+09:00 Yakutsk
            new TimeZone("Australia/Adelaide","CST-9:30CST,M10.1.0,M4.1.0/3"),   // UTC+09:30 Australia Central Standard Time
            new TimeZone("Australia/Darwin","CST-9:30"),      // UTC+09:30 Australia Central Standard Time
            new TimeZone("Australia/Brisbane","EST-10"),      // UTC+10:00 Brisbane
            new TimeZone("Australia/Melbourne","EST-10EST,M10.1.0,M4.1.0/3"), // UTC+10:00 Australia Eastern Standard Time
            new TimeZone("Australia/Hobart","EST-10EST,M10.1.0,M4.1.0/3"),    // UTC+10:00 Hobart
            new TimeZone("Pacific/Guam","ChST-10"),           // UTC+10:00 Guam
            new TimeZone("Asia/Vladivostok","VLAT-10VLAST,M3.5.0,M10.5.0/3"),           // UTC+10:00 Vladivostok
            new TimeZone("Asia/Magadan","MAGT-11MAGST,M3.5.0,M10.5.0/3"),       // UTC+11:00 Magadan Time
            new TimeZone("Pacific/Auckland","NZST-12NZDT,M9.5.0,M4.1.0/3"),   // UTC+12:00 Auckland
            new TimeZone("Pacific/Fiji","FJT-12"),            // UTC+12:00 Fiji
            new TimeZone("Pacific/Tongatapu","TOT-13")        // UTC+13:00 Nuku'alofa
        };
    }

    /**
     * Unlike the Prime list, these names use underscores and aliases such as "US/Pacific", and
     * many carry an empty POSIX string. A new array is built on each call. toString strips the
     * same characters from these names, so "US/East-Indiana" looks up "USEastIndiana".
     */
    public static TimeZone[] getDirectorTimeZones() {
        //// ** Regional Timezones ** ////
        return new TimeZone[] {
                new TimeZone("Universal",""),
                new TimeZone("Pacific/Midway","SST11"),           // UTC-11:00  Samoa Time
                new TimeZone("US/Hawaii",""),          // UTC-10:00  Hawaiian Time
                new TimeZone("US/Alaska",""),          // UTC-09:00  Alaskan Time
                new TimeZone("US/Pacific",""),         // UTC-08:00  Pacific Time (US & Canada)
                new TimeZone("America/Tijuana","PST8PDT,M3.2.0,M11.1.0"),  // UTC-08:00  Pacific Time (Tijuana)
                new TimeZone("US/Arizona",""),         // UTC-07:00  Mountain Time, No DST (US)
                new TimeZone("America/Chihuahua","MST7MDT,M4.1.0,M10.5.0"),   // UTC-07:00  Mountain Time (Mexico)
                new TimeZone("US/Mountain",""),        // UTC-07:00  Mountain Time (US & Canada)
                new TimeZone("America/Guatemala","CST6"),         // UTC-06:00  Central Time, No DST (Guatemala)
                new TimeZone("US/Central",""),         // UTC-06:00  US Midwest
                new TimeZone("America/Mexico_City","CST6CDT,M4.1.0,M10.5.0"),  // UTC-06:00  Central Time (Mexico)
                new TimeZone("Canada/Saskatchewan",""),// UTC-06:00  Canada
                new TimeZone("America/Bogota","COT5"),            // UTC-05:00  Colombia
                new TimeZone("US/Eastern",""),         // UTC-05:00  US East Coast
                new TimeZone("US/East-Indiana",""),    // UTC-05:00  US East-Indiana
                new TimeZone("Canada/Atlantic",""),    // UTC-04:00  Canada East (Atlantic)
                new TimeZone("America/Caracas","VET4:30"),        // UTC-04:30  Venezuela
                new TimeZone("America/Manaus","AMT4"),            // UTC-04:00  Brasilia -west
                new TimeZone("America/Santiago",""),   // UTC-04:00  Chile
                new TimeZone("Canada/Newfoundland",""),           // UTC-03:30  Newfoundland
                new TimeZone("America/Sao_Paulo","BRT3BRST,M10.3.0/0,M2.3.0/0"), // UTC-03:00  Brasilia
                new TimeZone("America/Buenos_Aires","ART3"),// UTC-03:00  Argentina
                new TimeZone("America/Godthab",""),    // UTC-03:00  Greenland
                new TimeZone("America/Montevideo","UYT3UYST,M10.1.0,M3.2.0"),     // UTC-03:00  Uruguay
                new TimeZone("America/Noronha","FNT2"),           // UTC-02:00  Brasilia -east
                new TimeZone("Atlantic/Cape_Verde","CVT1"),       // UTC-01:00  Cabo Verde
                new TimeZone("Atlantic/Azores","AZOT1AZOST,M3.5.0/0,M10.5.0/1"),       // UTC-01:00  Azores
                new TimeZone("Africa/Casablanca","WET0"),         // UTC       Marrakesh
                new TimeZone("Greenwich","GMT0"),      // UTC       Greenwich Mean Time
                new TimeZone("Europe/London","GMT0BST,M3.5.0/1,M10.5.0"),         // UTC       Dublin, Edinburgh, Lisbon
                new TimeZone("Europe/Amsterdam","CET-1CEST,M3.5.0,M10.5.0/3"),       // UTC+01:00  Amsterdam
                new TimeZone("Europe/Belgrade","CET-1CEST,M3.5.0,M10.5.0/3"),        // UTC+01:00  Belgrade
                new TimeZone("Europe/Brussels","CET-1CEST,M3.5.0,M10.5.0/3"),        // UTC+01:00  Brussels
                new TimeZone("Europe/Sarajevo","CET-1CEST,M3.5.0,M10.5.0/3"),        // UTC+01:00  Sarajevo
                new TimeZone("Africa/Bangui","WAT-1"),            // UTC+01:00  West Central Africa
                new TimeZone("Asia/Amman",""),         // UTC+02:00  Amman
                new TimeZone("Europe/Athens","EET-2EEST,M3.5.0/3,M10.5.0/4"),        // UTC+02:00  Greece
                new TimeZone("Asia/Beirut","EET-2EEST,M3.5.0/0,M10.5.0/0"),         // UTC+02:00  Beirut
                new TimeZone("Africa/Cairo","EET-2"),             // UTC+02:00  Egypt
                new TimeZone("Africa/Harare","CAT-2"),            // UTC+02:00  Central Africa
                new TimeZone("Europe/Helsinki","EET-2EEST,M3.5.0/3,M10.5.0/4"),      // UTC+02:00  Helsinki
                new TimeZone("Asia/Jerusalem",""),     // UTC+02:00  Israel
                new TimeZone("Europe/Minsk","EET-2EEST,M3.5.0,M10.5.0/3"),        // UTC+02:00  Minsk
                new TimeZone("Africa/Windhoek","WAT-1WAST,M9.1.0,M4.1.0"),        // UTC+02:00  Namibia WAT(+1)WAST(+2) Sep/Apr
                new TimeZone("Asia/Kuwait","AST-3"),              // UTC+03:00 Kuwait
                new TimeZone("Europe/Moscow","MSK-4"),            // UTC+04:00 Moscow
                new TimeZone("Africa/Nairobi","EAT-3"),           // UTC+03:00 East Africa
                new TimeZone("Asia/Tbilisi","GET-4"),             // UTC+04:00 Georgian Time
                new TimeZone("Asia/Tehran",""),     // UTC+04:00 Iran
                new TimeZone("Asia/Muscat","GST-4"),              // UTC+04:00 Muscat
                new TimeZone("Asia/Baku","AZT-4AZST,M3.5.0/4,M10.5.0/5"),           // UTC+04:00 Azerbaijan Time
                new TimeZone("Asia/Yerevan","AMT-4AMST,M3.5.0,M10.5.0/3"),        // UTC+04:00 Armenia Time
                new TimeZone("Asia/Kabul","AFT-4:30"),            // UTC+04:30 Afghanistan
                new TimeZone("Asia/Yekaterinburg","YEKT-5YEKST,M3.5.0,M10.5.0/3"),      // UTC+05:00 Yekaterinburg
                new TimeZone("Asia/Karachi","PKT-5"),             // UTC+05:00 Karachi
                new TimeZone("Asia/Colombo","IST-5:30"),          // UTC+05:30 Sri Jayawardenepura
                new TimeZone("Asia/Kolkata","IST-5:30"),          // UTC+05:30 India Standard Time
                new TimeZone("Asia/Kathmandu","NPT-5:45"),        // UTC+05:45 Nepal
                new TimeZone("Asia/Almaty","ALMT-6"),             // UTC+06:00 Astana
                new TimeZone("Asia/Dhaka","BDT-6"),               // UTC+06:00 Bangladesh
                new TimeZone("Asia/Rangoon","MMT-6:30"),          // UTC+06:30 Yangon (Rangoon)
                new TimeZone("Asia/Bangkok","ICT-7"),             // UTC+07:00 Bangkok
                new TimeZone("Asia/Krasnoyarsk","KRAT-7KRAST,M3.5.0,M10.5.0/3"),    // UTC+07:00 Krasnoyarsk
                new TimeZone("Asia/Hong_Kong","HKT-8"),           // UTC+08:00 Hong Kong
                new TimeZone("Asia/Kuala_Lumpur","MYT-8"),        // UTC+08:00 Kuala Lumpur
                new TimeZone("Asia/Irkutsk","IRKT-8IRKST,M3.5.0,M10.5.0/3"),        // UTC+08:00 Irkutsk
                new TimeZone("Australia/Perth","WST-8"),          // UTC+08:00 Australia Western Standard Time
                new TimeZone("Asia/Taipei","CST-8"),              // UTC+08:00 Taipei
                new TimeZone("Asia/Tokyo","JST-9"),               // UTC+09:00 Tokyo
                new TimeZone("Asia/Seoul","KST-9"),               // UTC+09:00 Seoul
                new TimeZone("Asia/Yakutsk","YAKT-9YAKST,M3.5.0,M10.5.0/3"),        // UTC+09:00 Yakutsk
                new TimeZone("Australia/Adelaide","CST-9:30CST,M10.1.0,M4.1.0/3"),   // UTC+09:30 Australia Central Standard Time
                new TimeZone("Australia/Darwin","CST-9:30"),      // UTC+09:30 Australia Central Standard Time
                new TimeZone("Australia/Brisbane","EST-10"),      // UTC+10:00 Brisbane
                new TimeZone("Australia/Canberra","EST-10EST,M10.1.0,M4.1.0/3"), // UTC+10:00 Australia Eastern Standard Time
                new TimeZone("Australia/Hobart","EST-10EST,M10.1.0,M4.1.0/3"),    // UTC+10:00 Hobart
                new TimeZone("Pacific/Guam","ChST-10"),           // UTC+10:00 Guam
                new TimeZone("Asia/Vladivostok","VLAT-10VLAST,M3.5.0,M10.5.0/3"),           // UTC+10:00 Vladivostok
                new TimeZone("Asia/Magadan","MAGT-11MAGST,M3.5.0,M10.5.0/3"),       // UTC+11:00 Magadan Time
                new TimeZone("Pacific/Auckland","NZST-12NZDT,M9.5.0,M4.1.0/3"),   // UTC+12:00 Auckland
                new TimeZone("Pacific/Fiji","FJT-12"),            // UTC+12:00 Fiji
                new TimeZone("Pacific/Tongatapu","TOT-13")        // UTC+13:00 Nuku'alofa
        };
    }
}
