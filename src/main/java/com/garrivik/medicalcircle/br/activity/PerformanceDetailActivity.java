package com.garrivik.medicalcircle.br.activity;

/**
 * Placeholder: a screen that the app opens but that this build does not hold yet. Its comments
 * (CommentAdapter type 1) are answered with the same reply dialog as a record's.
 */
public class PerformanceDetailActivity extends MedicalRecordDetailActivity {
}
