/*
 * Provides two static lookup tables keyed by three-letter airport codes: one gives a display city
 * name, the other a two-letter country code such as "US" or "GB". The two static initializer
 * blocks fill both maps when the class is first initialized, cities first, and the class holds no
 * other state. Callers read the maps directly with get; for example, cities.get("LHR") returns
 * "London" and countries.get("LHR") returns "GB". Both blocks insert the same set of codes, so a
 * code found in one map is also found in the other.
 */
package com.bradania.android.sdk.network;

import java.util.HashMap;
import java.util.Map;

/**
 * There is no constructor or instance member beyond the default. All use goes through the two
 * static fields, which are populated before code outside the class can read them.
 */
public class AirportCityMap {
    /**
     * Maps an upper-case airport code to a city name. Lookups are case-sensitive, so "lhr" or an
     * unknown code gets null from HashMap.get, and callers must handle that. The field is public,
     * static and not final, so any code can reassign or modify it, and every caller sees the
     * change.
     */
    public static Map<String, String> cities = new HashMap<String, String>();
    /**
     * Maps the same airport codes to two-letter country codes. Like cities, it is a plain HashMap,
     * so it is not synchronized and a missing code returns null. Many codes share a country; for
     * example, "FRA", "MUC" and "HAM" all give "DE", so the map cannot be turned around into a
     * one-to-one lookup.
     */
    public static Map<String, String> countries = new HashMap<String, String>();

    static {
        //North America
        cities.put("IAD", "Ashburn");
        // A put on a key that is already present replaces the earlier value without warning, so
        // each code should appear only once per block. The region comments only group entries for
        // reading and have no effect on either map.
        cities.put("ATL", "Atlanta");
        cities.put("BOS", "Boston");
        cities.put("ORD", "Chicago");
        cities.put("DFW", "Dallas");
        cities.put("DEN", "Denver");
        // "YQG" here and "DTW" further down both map to "Detroit", so the city map is not
        // one-to-one, and a reverse lookup from city name to code would lose one of them.
        cities.put("YQG", "Detroit");
        cities.put("MCI", "Kansas City");
        cities.put("LAS", "Las Vegas");
        cities.put("LAX", "Los Angeles");
        cities.put("MIA", "Miami");
        cities.put("MSP", "Minneapolis");
        // This value and others such as "Medellín", "Düsseldorf" and "Reykjavík" contain non-ASCII
        // letters. The source must be compiled with an encoding that keeps them, or the stored
        // strings change.
        cities.put("YUL", "Montréal");
        cities.put("BNA", "Nashville");
        cities.put("EWR", "Newark");
        cities.put("OMA", "Omaha");
        cities.put("PHL", "Philadelphia");
        cities.put("PHX", "Phoenix");
        cities.put("PDX", "Portland");
        cities.put("SAN", "SanDiego");
        cities.put("SJC", "San Jose");
        cities.put("SEA", "Seattle");
        cities.put("STL", "St. Louis");
        cities.put("TPA", "Tampa");
        // Toronto has two codes, "YTZ" here and "YYZ" later, and Vancouver likewise has "CXH" and
        // "YVR". Both codes in each pair return the same string.
        cities.put("YTZ", "Toronto");
        cities.put("CXH", "Vancouver");

        //South America
        cities.put("EZE", "Buenos Aires");
        cities.put("LIM", "Lima");
        cities.put("MDE", "Medellín");
        cities.put("PTY", "Panama City");
        // "TUA" and the later "UIO" both give "Quito", just as "SDU" and "GIG" both give "Rio de
        // Janeiro".
        cities.put("TUA", "Quito");
        cities.put("SDU", "Rio de Janeiro");
        cities.put("GRU", "São Paulo");
        cities.put("SCL", "Valparaiso");

        //Central America
        cities.put("CUR", "Willemstad");

        //Europe
        cities.put("AMS", "Amsterdam");
        cities.put("ATH", "Athens");
        cities.put("BCN", "Barcelona");
        cities.put("BEG", "Belgrade");
        cities.put("TXL", "Berlin");
        cities.put("BRU", "Brussels");
        cities.put("OTP", "Bucharest");
        cities.put("BUD", "Budapest");
        cities.put("CPH", "Copenhagen");
        cities.put("DUB", "Dublin");
        cities.put("DUS", "Düsseldorf");
        cities.put("FRA", "Frankfurt");
        cities.put("HAM", "Hamburg");
        cities.put("HEL", "Helsinki");
        cities.put("KBP", "Kiev");
        cities.put("LIS", "Lisbon");
        cities.put("LHR", "London");
        cities.put("MAD", "Madrid");
        cities.put("MAN", "Manchester");
        cities.put("MRS", "Marseille");
        cities.put("MXP", "Milan");
        cities.put("DME", "Moscow");
        cities.put("MUC", "Munich");
        cities.put("OSL", "Oslo");
        cities.put("CDG", "Paris");
        cities.put("PRG", "Prague");
        // "CIA" and the later "FCO" both give "Rome", and their country entries both give "IT".
        cities.put("CIA", "Rome");
        cities.put("SOF", "Sofia");
        cities.put("ARN", "Stockholm");
        cities.put("VIE", "Vienna");
        cities.put("WAW", "Warsaw");
        cities.put("ZAG", "Zagreb");
        cities.put("ZRH", "Zurich");

        //Oceania
        cities.put("AKL", "Auckland");
        cities.put("BNE", "Brisbane");
        cities.put("MEL", "Melbourne");
        cities.put("PER", "Perth");
        cities.put("SYD", "Sydney");

        //Middle East
        cities.put("DOH", "Doha");
        cities.put("DXB", "Dubai");
        cities.put("KWI", "Kuwait City");
        cities.put("MCT", "Muscat");

        //Africa
        cities.put("CAI", "Cairo");
        cities.put("CPT", "Cape Town");
        cities.put("JIB", "Djibouti");
        // "QRA" and "JNB" both yield "Johannesburg" and "ZA", so a caller cannot tell them apart
        // by city or country alone.
        cities.put("QRA", "Johannesburg");
        cities.put("LAD", "Luanda");
        cities.put("MBA", "Mombasa");

        //Asia
        cities.put("BKK", "Bangkok");
        cities.put("MAA", "Chennai");
        cities.put("RML", "Colombo");
        cities.put("HKG", "Hong Kong");
        // "SZB" and "KUL" both give "Kuala Lumpur", "RML" and "CMB" both give "Colombo", and "ITM"
        // and "KIX" both give "Osaka".
        cities.put("SZB", "Kuala Lumpur");
        cities.put("MNL", "Manila");
        cities.put("BOM", "Mumbai");
        cities.put("DEL", "New Delhi");
        cities.put("ITM", "Osaka");
        cities.put("ICN", "Seoul");
        cities.put("SIN", "Singapore");
        cities.put("TPE", "Taipei");
        cities.put("NRT", "Tokyo");

        //Asia & Europe
        cities.put("EVN", "Yerevan");

        //Africa South of Sahara
        cities.put("DUR", "Durban");
        cities.put("JNB", "Johannesburg");
        cities.put("MRU", "Port Louis");

        //Asia Pacific
        cities.put("CEB", "Cebu");
        cities.put("CTU", "Chengdu");
        cities.put("CMB", "Colombo");
        cities.put("SZX", "Dongguan");
        cities.put("FUO", "Foshan");
        cities.put("FOC", "Fuzhou");
        cities.put("CAN", "Guangzhou");
        cities.put("HGH", "Hangzhou");
        cities.put("HNY", "Hengyang");
        cities.put("TNA", "Jinan");
        cities.put("KUL", "Kuala Lumpur");
        cities.put("KTM", "Kathmandu");
        cities.put("NAY", "Langfang");
        cities.put("LYA", "Luoyang");
        cities.put("MFM", "Macau");
        cities.put("NNG", "Nanning");
        cities.put("KIX", "Osaka");
        cities.put("PNH", "Phnom Penh");
        cities.put("TAO", "Qingdao");
        cities.put("SHE", "Shenyang");
        cities.put("SJW", "Shijiazhuang");
        cities.put("SZV", "Suzhou");
        cities.put("TSN", "Tianjin");
        cities.put("WUH", "Wuhan");
        cities.put("WUX", "Wuxi");
        // The backslash before the apostrophe is a legal Java escape inside a string literal and
        // stores a plain apostrophe, so the value is the five characters X, i, apostrophe, a, n.
        cities.put("XIY", "Xi\'an");
        cities.put("CGO", "Zhengzhou");
        cities.put("CSX", "Zuzhou");

        //Europe, Middle East, and Asia
        cities.put("KIV", "Chișinău");
        cities.put("EDI", "Edinburgh");
        cities.put("IST", "Istanbul");
        cities.put("LUX", "Luxembourg City");
        cities.put("KEF", "Reykjavík");
        cities.put("RIX", "Riga");
        cities.put("FCO", "Rome");
        cities.put("TLL", "Tallinn");
        cities.put("VNO", "Vilnius");

        // The entries from here to the end of the block carry no region comment. They are ordinary
        // puts and behave exactly like the grouped ones above.
        cities.put("BOG", "Bogotá");
        cities.put("UIO", "Quito");
        cities.put("GIG", "Rio de Janeiro");

        cities.put("BGW", "Baghdad");
        cities.put("BEY", "Beirut");
        cities.put("RUH", "Riyadh");
        cities.put("TLV", "Tel Aviv");


        cities.put("YYC", "Calgary");
        cities.put("DTW", "Detroit");
        cities.put("IAH", "Houston");
        cities.put("IND", "Indianapolis");
        cities.put("JAX", "Jacksonville");
        cities.put("MFE", "McAllen");
        cities.put("MEM", "Memphis");
        cities.put("MEX", "Mexico City");
        cities.put("PIT", "Pittsburgh");
        cities.put("RIC", "Richmond");
        cities.put("SMF", "Sacramento");
        cities.put("SLC", "Salt Lake City");
        cities.put("YXE", "Saskatoon");
        cities.put("YYZ", "Toronto");
        cities.put("YVR", "Vancouver");


        cities.put("TLH", "Tallahassee");
        cities.put("YWG", "Winnipeg");
        cities.put("SHA", "Shanghai");
        cities.put("ULN", "Ulaanbaatar");
        cities.put("MGM", "Montgomery");
        cities.put("ORF", "Norfolk");
        cities.put("CLT", "Charlotte");
        cities.put("CMH", "Columbus");
        cities.put("BAH", "Manama");
        cities.put("LED", "Saint Petersburg");
        cities.put("HAN", "Hanoi");
        cities.put("SGN", "Ho Chi Minh City");
        cities.put("ISB", "Islamabad");
        cities.put("KHI", "Karachi");
        cities.put("LHE", "Lahore");
        // This code pairs with the country code "RE" in the second block.
        cities.put("RUN", "Réunion");
    }

    static {


        //North America
        countries.put("IAD", "US");
        // This block runs after the cities block because static initializers execute in source
        // order. It lists the same codes, so both maps answer for the same airports.
        countries.put("ATL", "US");
        countries.put("BOS", "US");
        countries.put("ORD", "US");
        countries.put("DFW", "US");
        countries.put("DEN", "US");
        countries.put("YQG", "US");
        countries.put("MCI", "US");
        countries.put("LAS", "US");
        countries.put("LAX", "US");
        countries.put("MIA", "US");
        countries.put("MSP", "US");
        // Canadian codes such as "YUL" are mixed in with US ones under the same region heading.
        // Callers see only the country value, not the heading.
        countries.put("YUL", "CA");
        countries.put("BNA", "US");
        countries.put("EWR", "US");
        countries.put("OMA", "US");
        countries.put("PHL", "US");
        countries.put("PHX", "US");
        countries.put("PDX", "US");
        countries.put("SAN", "US");
        countries.put("SJC", "US");
        countries.put("SEA", "US");
        countries.put("STL", "US");
        countries.put("TPA", "US");
        countries.put("YTZ", "CA");
        countries.put("CXH", "CA");

        //South America
        countries.put("EZE", "AR");
        countries.put("LIM", "PE");
        countries.put("MDE", "CO");
        countries.put("PTY", "PA");
        countries.put("TUA", "EC");
        countries.put("SDU", "BR");
        countries.put("GRU", "BR");
        countries.put("SCL", "CL");

        //Central America
        countries.put("CUR", "CW");

        //Europe
        countries.put("AMS", "NL");
        countries.put("ATH", "GR");
        countries.put("BCN", "ES");
        countries.put("BEG", "RS");
        countries.put("TXL", "DE");
        countries.put("BRU", "BE");
        countries.put("OTP", "RO");
        countries.put("BUD", "HU");
        countries.put("CPH", "DK");
        countries.put("DUB", "IE");
        countries.put("DUS", "DE");
        countries.put("FRA", "DE");
        countries.put("HAM", "DE");
        countries.put("HEL", "FI");
        countries.put("KBP", "UA");
        countries.put("LIS", "PT");
        countries.put("LHR", "GB");
        countries.put("MAD", "ES");
        countries.put("MAN", "GB");
        countries.put("MRS", "FR");
        countries.put("MXP", "IT");
        countries.put("DME", "RU");
        countries.put("MUC", "DE");
        countries.put("OSL", "NO");
        countries.put("CDG", "FR");
        countries.put("PRG", "CZ");
        countries.put("CIA", "IT");
        countries.put("SOF", "BG");
        countries.put("ARN", "SE");
        countries.put("VIE", "AT");
        countries.put("WAW", "PL");
        countries.put("ZAG", "HR");
        countries.put("ZRH", "CH");


        //Oceania
        countries.put("AKL", "NZ");
        countries.put("BNE", "AU");
        countries.put("MEL", "AU");
        countries.put("PER", "AU");
        countries.put("SYD", "AU");

        //Middle East
        countries.put("DOH", "QA");
        countries.put("DXB", "AE");
        countries.put("KWI", "KW");
        countries.put("MCT", "OM");

        //Africa
        countries.put("CAI", "EG");
        countries.put("CPT", "ZA");
        countries.put("JIB", "DJ");
        countries.put("QRA", "ZA");
        countries.put("LAD", "AO");
        countries.put("MBA", "KE");

        //Asia
        countries.put("BKK", "TH");
        countries.put("MAA", "IN");
        countries.put("RML", "LK");
        // Hong Kong and Macau ("MFM" below) get their own codes, "HK" and "MO", which differ from
        // the "CN" given to entries such as "CAN" and "SHA".
        countries.put("HKG", "HK");
        countries.put("SZB", "MY");
        countries.put("MNL", "PH");
        countries.put("BOM", "IN");
        countries.put("DEL", "IN");
        countries.put("ITM", "JP");
        countries.put("ICN", "KR");
        countries.put("SIN", "SG");
        countries.put("TPE", "TW");
        countries.put("NRT", "JP");

        //Asia & Europe
        countries.put("EVN", "AM");

        //Africa South of Sahara
        countries.put("DUR", "ZA");
        countries.put("JNB", "ZA");
        countries.put("MRU", "MU");

        //Asia Pacific
        countries.put("CEB", "PH");
        countries.put("CTU", "CN");
        countries.put("CMB", "LK");
        countries.put("SZX", "CN");
        countries.put("FUO", "CN");
        countries.put("FOC", "CN");
        countries.put("CAN", "CN");
        countries.put("HGH", "CN");
        countries.put("HNY", "CN");
        countries.put("TNA", "CN");
        countries.put("KUL", "MY");
        countries.put("KTM", "NP");
        countries.put("NAY", "CN");
        countries.put("LYA", "CN");
        countries.put("MFM", "MO");
        countries.put("NNG", "CN");
        countries.put("KIX", "JP");
        countries.put("PNH", "KH");
        countries.put("TAO", "CN");
        countries.put("SHE", "CN");
        countries.put("SJW", "CN");
        countries.put("SZV", "CN");
        countries.put("TSN", "CN");
        countries.put("WUH", "CN");
        countries.put("WUX", "CN");
        countries.put("XIY", "CN");
        countries.put("CGO", "CN");
        countries.put("CSX", "CN");

        //Europe, Middle East, and Asia
        countries.put("KIV", "MD");
        // "EDI" gives "GB", like "LHR" and "MAN", so grouping by country puts the three together.
        countries.put("EDI", "GB");
        countries.put("IST", "TR");
        countries.put("LUX", "LU");
        countries.put("KEF", "IS");
        countries.put("RIX", "LV");
        countries.put("FCO", "IT");
        countries.put("TLL", "EE");
        countries.put("VNO", "LT");

        countries.put("BOG", "CO");
        countries.put("UIO", "EC");
        countries.put("GIG", "BR");

        countries.put("BGW", "IQ");
        countries.put("BEY", "LB");
        countries.put("RUH", "SA");
        countries.put("TLV", "IL");


        countries.put("YYC", "CA");
        countries.put("DTW", "US");
        countries.put("IAH", "US");
        countries.put("IND", "US");
        countries.put("JAX", "US");
        countries.put("MFE", "US");
        countries.put("MEM", "US");
        countries.put("MEX", "MX");
        countries.put("PIT", "US");
        countries.put("RIC", "US");
        countries.put("SMF", "US");
        countries.put("SLC", "US");
        countries.put("YXE", "CA");
        countries.put("YYZ", "CA");
        countries.put("YVR", "CA");


        countries.put("TLH", "US");
        countries.put("YWG", "CA");
        // "SHA" gives "CN" like the Asia Pacific entries, even though it sits in a separate,
        // unlabelled group.
        countries.put("SHA", "CN");
        countries.put("ULN", "MN");
        countries.put("MGM", "US");
        countries.put("ORF", "US");
        countries.put("CLT", "US");
        countries.put("CMH", "US");
        countries.put("BAH", "BH");
        countries.put("LED", "RU");
        countries.put("HAN", "VN");
        countries.put("SGN", "VN");
        countries.put("ISB", "PK");
        countries.put("KHI", "PK");
        countries.put("LHE", "PK");
        countries.put("RUN", "RE");
    }
}
