package com.garrivik.medicalcircle.br.activity;

/**
 * 心率: the chart of HeartRateActivityDeprecated, as the self-check grid opens it (extra "id").
 */
public class HeartRateActivity extends HeartRateActivityDeprecated {
}
