/*
 * Shows a grid of self-check entries supplied by SelfCheckAdapter and, when one is tapped, opens
 * the matching measurement screen through ClientController, passing the user id saved in the
 * "config" preferences. onCreateView fetches the controller and the user id before setListener and
 * setAdapter run, because the click handler uses both.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garrivik.adapter.SelfCheckAdapter;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;

public class SelfCheckFragment extends Fragment implements OnClickListener{
	private static String TAG = "SelfCheckActivity";
	private ClientController controller;
	private GridView gridView;
	private String userId;
	private boolean isResume = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		controller = ClientController.getController(getActivity());
		// Empty string when no user id has been saved.
		userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		View view = inflater.inflate(R.layout.activity_self_check2, container, false);
		gridView = (GridView) view.findViewById(R.id.gridView);
		setListener();
		setAdapter();
		return view;
	}
	
	@Override
	public void onClick(View v) {
		
	}
	private void setListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 5 map in order to heart rate, blood glucose, blood pressure, body
				// temperature, blood oxygen and body weight, so this order must follow the cell
				// order of SelfCheckAdapter; any other position is ignored.
				switch (position) {
				case 0:
					controller.goHeartRateActivity(getActivity(), userId);
					break;
				case 1:
					controller.goBloodGlucoseActivity(getActivity(), userId);
					break;
				case 2:
					controller.goBloodPressureActivity(getActivity(), userId);
					break;
				case 3:
					controller.goBodyTemperatureActivity(getActivity(), userId);
					break;
				case 4:
					controller.goBloodOxygenActivity(getActivity(), userId);
					break;
				case 5:
					controller.goBodyWeightActivity(getActivity(), userId);
					break;
				default:
					break;
				}
			}
		});
	}
	private void setAdapter()
	{
		gridView.setAdapter(new SelfCheckAdapter(getActivity()));
	}
}
