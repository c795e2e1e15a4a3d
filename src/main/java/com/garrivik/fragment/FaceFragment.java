package com.garrivik.fragment;

import android.support.v4.app.Fragment;

/**
 * 聊天界面的表情面板。
 */
public class FaceFragment extends Fragment {
}
