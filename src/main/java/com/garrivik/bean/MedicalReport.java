package com.garrivik.bean;

import java.io.Serializable;

/**
 * Passed whole to MedicalExaminationReportActivity2 in a Bundle; the code reads no member of it.
 */
public class MedicalReport implements Serializable {
}
