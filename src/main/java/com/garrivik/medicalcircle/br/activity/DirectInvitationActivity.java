package com.garrivik.medicalcircle.br.activity;

import com.garrivik.base.BaseNotifActivity;

/**
 * Placeholder: a screen that the app opens but that this build does not hold yet.
 */
public class DirectInvitationActivity extends BaseNotifActivity {
}
