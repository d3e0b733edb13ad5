/*
 * Shows a Tencent map centred on the position held by LocationService, with a marker overlay,
 * above a bottom bar of four category buttons that act as a single-choice tab row. onCreate reads
 * the coordinates, builds the map and overlay, then wires all four buttons to one shared listener
 * that calls setRoarClassBg, starting with the first button chosen. The remaining public methods
 * each take a View and either close this screen or start another activity.
 */
package com.lanbetra.xikou.shop.ui.roar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.utils.LocationService;
import com.tencent.tencentmap.mapsdk.map.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapActivity;
import com.tencent.tencentmap.mapsdk.map.MapView;

public class RoarMainActivity extends MapActivity {
	private Button bt_roarClass1,bt_roarClass2,bt_roarClass3,bt_roarClass4;
	private ImageView myOrder;
	
	MapView mMapView;
	private double latitude = 0.0; // 纬度
	private double longitude = 0.0; // 经度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_roarmain);
		// Any parse failure is swallowed: if latitude fails, longitude is not read either and both
		// stay 0.0; if only longitude fails, latitude keeps its parsed value.
		try {
			latitude = Double.valueOf(LocationService.latitude);
			longitude = Double.valueOf(LocationService.longitude);
		} catch (Exception e) {
		}

		// 使用 腾讯地图api显示 地图
		mMapView = (MapView) findViewById(R.id.mapviewOverlay);
		mMapView.setBuiltInZoomControls(true);
		// This first zoom level is replaced by setZoom(14) once the camera has moved to the
		// marker.
		mMapView.getController().setZoom(9);
		// 创建自定义图层
		Bitmap bmpMarker = BitmapFactory.decodeResource(getResources(), R.drawable.mark_location);
		SimulateLocationOverlay simuOvelay = new SimulateLocationOverlay(bmpMarker);
		mMapView.addOverlay(simuOvelay);

		// 添加自定义图层方法
		GeoPoint geoSimulateLocation = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
		simuOvelay.setGeoCoords(geoSimulateLocation);
		simuOvelay.setAccuracy(3000);

		mMapView.getController().animateTo(geoSimulateLocation);
		mMapView.getController().setZoom(14);
		
		LinearLayout layout_bottom=(LinearLayout) findViewById(R.id.layout_bottom);
		// Alpha 200 out of 255 makes the bar's background partly see-through over the map.
		layout_bottom.getBackground().setAlpha(200);
		
		bt_roarClass1=(Button)findViewById(R.id.bt_roarClass1);
		bt_roarClass2=(Button)findViewById(R.id.bt_roarClass2);
		bt_roarClass3=(Button)findViewById(R.id.bt_roarClass3);
		bt_roarClass4=(Button)findViewById(R.id.bt_roarClass4);
		
		bt_roarClass1.setOnClickListener(clickListener);
		bt_roarClass2.setOnClickListener(clickListener);
		bt_roarClass3.setOnClickListener(clickListener);
		bt_roarClass4.setOnClickListener(clickListener);
		
		setRoarClassBg(1);
	}

	/**
	 * Public with a single View parameter, the signature an android:onClick layout handler needs;
	 * it closes this screen.
	 */
	public void leftbuttonclick(View v) {
		finish();
	}
	/**
	 * One listener serves all four buttons; it maps each button id to its index 1 to 4 and ignores
	 * any other view.
	 */
	View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_roarClass1:
				setRoarClassBg(1);
				break;
			case R.id.bt_roarClass2:
				setRoarClassBg(2);
				break;
			case R.id.bt_roarClass3:
				setRoarClassBg(3);
				break;
			case R.id.bt_roarClass4:
				setRoarClassBg(4);
				break;
			
			default:
				break;
			}
		}
	};
	/**
	 * Resets all four buttons to a transparent background and white text, then gives only the
	 * chosen one a white background with roar_title_color text; an index outside 1 to 4 leaves
	 * every button reset, so none is highlighted.
	 */
	public void setRoarClassBg(int RoarClass){
		bt_roarClass1.setBackgroundResource(R.drawable.transparency);
		bt_roarClass2.setBackgroundResource(R.drawable.transparency);
		bt_roarClass3.setBackgroundResource(R.drawable.transparency);
		bt_roarClass4.setBackgroundResource(R.drawable.transparency);
		
		bt_roarClass1.setTextColor(getResources().getColor(R.color.white));
		bt_roarClass2.setTextColor(getResources().getColor(R.color.white));
		bt_roarClass3.setTextColor(getResources().getColor(R.color.white));
		bt_roarClass4.setTextColor(getResources().getColor(R.color.white));
		
		if(RoarClass==1){
			bt_roarClass1.setBackgroundColor(getResources().getColor(R.color.white));
			bt_roarClass1.setTextColor(getResources().getColor(R.color.roar_title_color));
		}else if(RoarClass==2){
			bt_roarClass2.setBackgroundColor(getResources().getColor(R.color.white));
			bt_roarClass2.setTextColor(getResources().getColor(R.color.roar_title_color));
		}else if(RoarClass==3){
			bt_roarClass3.setBackgroundColor(getResources().getColor(R.color.white));
			bt_roarClass3.setTextColor(getResources().getColor(R.color.roar_title_color));
		}else if(RoarClass==4){
			bt_roarClass4.setBackgroundColor(getResources().getColor(R.color.white));
			bt_roarClass4.setTextColor(getResources().getColor(R.color.roar_title_color));
		}
	}
	//获取优惠点击 事件监听处理
	public void getPrivilegeClick(View v){
		// Starts SendAudioActivity with no extras.
		Intent intent=new Intent(this, SendAudioActivity.class );
		startActivity(intent);
		
	}
	//查看优惠列表
	public void seePrivilegeListClick(View v){
		Intent intent=new Intent(this, FavorableListActivity.class );
		startActivity(intent);
	}
	//进入店铺的优惠 订单  
	public void shopsRoarOrderOnclick(View v){
		Intent intent=new Intent(this, ShopOrderListActivity.class );
		startActivity(intent);
	}
}
