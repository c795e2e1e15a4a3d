/*
 * Reuses PhysicaExaminationFragment entirely, changing only the caseType set here.
 */
package com.garrivik.fragment;

/**
 * 自述: 本人的自述病历(类别 0)
 */
public class ReadmeFragment extends PhysicaExaminationFragment {

	public ReadmeFragment() {
		caseType = 0;
	}
}
