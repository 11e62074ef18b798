/*
 * Lets the graph ask its host to show an event's options, delete the selection, or save.
 */
package com.mivivio.prime.primeEffects;

interface WeatherGraphCallbacks {
    void showEventOptions(WeatherEvent weatherEvent);

    void deleteSelected();

    void saveSelected();
}
