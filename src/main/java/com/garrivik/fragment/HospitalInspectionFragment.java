/*
 * Reuses PhysicaExaminationFragment entirely, changing only the caseType set here.
 */
package com.garrivik.fragment;

/**
 * 医院检查: 本人的医院检查病历(类别 3)
 */
public class HospitalInspectionFragment extends PhysicaExaminationFragment {

	public HospitalInspectionFragment() {
		caseType = 3;
	}
}
