package com.mivivio.prime.launcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The countries, and the states of those that have them, offered for the account address. Each
 * carries its place id (woeid), by which its states are found. The first country is the one
 * chosen when the account names none.
 */
public class Locations {
    private static final int UNITED_STATES = 23424977;
    private static final int CANADA = 23424775;

    private static final Object[][] COUNTRIES = {
            {"United States", UNITED_STATES},
            {"Canada", CANADA},
            {"Australia", 23424748},
            {"France", 23424819},
            {"Germany", 23424829},
            {"Italy", 23424853},
            {"Japan", 23424856},
            {"Netherlands", 23424909},
            {"Spain", 23424950},
            {"United Kingdom", 23424975},
    };

    private static final String[] US_STATES = {
            "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
            "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois",
            "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland",
            "Massachusetts", "Michigan", "Minnesota", "Mississippi", "Missouri", "Montana",
            "Nebraska", "Nevada", "New Hampshire", "New Jersey", "New Mexico", "New York",
            "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania",
            "Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah",
            "Vermont", "Virginia", "Washington", "West Virginia", "Wisconsin", "Wyoming",
    };

    private static final String[] CANADA_PROVINCES = {
            "Alberta", "British Columbia", "Manitoba", "New Brunswick", "Newfoundland and Labrador",
            "Northwest Territories", "Nova Scotia", "Nunavut", "Ontario", "Prince Edward Island",
            "Quebec", "Saskatchewan", "Yukon",
    };

    public List<Location> getCountries() {
        List<Location> countries = new ArrayList<>();
        for (Object[] country : COUNTRIES)
            countries.add(new Location((String) country[0], (Integer) country[1]));
        return countries;
    }

    /**
     * The states of the country with this woeid; empty for a country listed without states. A
     * state is known by its name alone, so its woeid is 0.
     */
    public List<Location> getStatesForCountry(int woeid) {
        String[] names = woeid == UNITED_STATES ? US_STATES : woeid == CANADA ? CANADA_PROVINCES : new String[0];
        List<Location> states = new ArrayList<>();
        for (String name : names)
            states.add(new Location(name, 0));
        return states;
    }
}
