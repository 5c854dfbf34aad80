/*
 * Fetches one order's details from the server and copies them onto a shared Order object.
 * setParams sends the order id. onSuccess parses the whole JSON reply first, then posts three
 * tasks to the main looper in order: the field updates, the subclass's notifyListeners hook, and
 * sometimes an order screen launch. Because every read happens before anything is posted, a
 * missing required key throws, is caught, and leaves the order unchanged. Subclasses pick the
 * listeners, and their exact class decides the order type passed on.
 */
package taxi.step.driver.api.order;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.activity.OrderActivity;
import taxi.step.driver.api.Request;
import taxi.step.driver.data.OrderType;
import taxi.step.driver.entity.AdditionalService;
import taxi.step.driver.entity.Order;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.RequestParam;
import taxi.step.driver.tools.Tools;

public abstract class OrderDetailsRequest extends Request {

	private static final String LOG_TAG = "STDriver-OrderDetailsRe";
	/**
	 * Order updated in place on the main thread and read by subclasses in notifyListeners.
	 */
	protected Order order;
	protected Context context;

	public OrderDetailsRequest(Context context, Order order) {
		super(context, "order_details");
		this.order = order;
		this.context = context;
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
		// Only the id goes here; subclasses call this first and then append their own params.
		params.add(new RequestParam("id_order", String.valueOf(order.getId())));
		return true;
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			JSONObject o = (JSONObject) message;
			// Keys read with get* are required and throw when absent, while idts and tso use opt*
			// and default to 0 and an empty string.
			final int state = o.getInt("id_order_state");
			final int idts = o.optInt("idts");
			final String transportServiceOptions = o.optString("tso");
			final Date dateStart = Constants.sdfSource.parse(o
					.getString("date_start"));
			final String source = o.getString("source");
			final String destination = o.getString("destination");
            final Double distance = o.getDouble("distance");
			final Double lastDriverLat;
			final Double lastDriverLng;
			// getString returns the text "null" for a JSON null, so each coordinate stays null
			// then. setLastDriverCoords later runs only when both are present.
			if (!o.getString("last_lat").equals("null"))
				lastDriverLat = o.getDouble("last_lat");
			else
				lastDriverLat = null;
			if (!o.getString("last_lng").equals("null"))
				lastDriverLng = o.getDouble("last_lng");
			else
				lastDriverLng = null;
			// source_coords holds a JSON array as a string, so it is parsed again. For example
			// "[55.7,37.6]" gives latitude 55.7 at index 0 and longitude 37.6 at index 1.
			String sourceCoordsStr = o.getString("source_coords");
			JSONArray sourceCoordsJSON = new JSONArray(sourceCoordsStr);
			final Double sourceLat = sourceCoordsJSON.getDouble(0);
			final Double sourceLng = sourceCoordsJSON.getDouble(1);

			final Boolean isLast = o.getBoolean("is_last");
			final String comment = o.getString("comment");
			final Date dateState;
			// When date_state is null, date_edit is used as the state date instead.
			if (o.isNull("date_state"))
				dateState = Constants.sdfSource.parse(o.getString("date_edit"));
			else
				dateState = Constants.sdfSource.parse(o.getString("date_state"));

			final Boolean singleDriver = o.getBoolean("single_driver");

			// stops is optional; when it is missing, an empty list is passed to setStops rather
			// than null.
			JSONArray stopsJSON = o.optJSONArray("stops");
			final ArrayList<String> stops = new ArrayList<String>();
			if (stopsJSON != null) {
				for (int i = 0; i < stopsJSON.length(); i++) {
					stops.add(stopsJSON.getString(i));
				}
			}
			
			JSONArray additionalServicesJSON = o.optJSONArray("add_services");
			final ArrayList<AdditionalService> additionalServices = new ArrayList<AdditionalService>();
			if (additionalServicesJSON != null) {
				for (int i = 0; i < additionalServicesJSON.length(); i++) {
					// Ids the app does not know are dropped, so [3,9] with only 3 known yields a
					// single service.
					AdditionalService additionalService = STDriverApp.getApplication(context).getAdditionalServiceById(additionalServicesJSON.getInt(i));
					if (additionalService != null) {
						additionalServices.add(additionalService);
					}
				}
			}

			final int cost = o.getInt("cost");
			final int costToPay = o.getInt("cost_to_pay");
			final boolean bonusPay = o.getBoolean("bonus_pay");
			final int commission = o.getInt("commission");
			final String dateEdit = o.getString("date_edit");
			final boolean cashless = o.getBoolean("cashless");
			final String legalEntityName = o.getString("legal_entity_name");
			
			// Order fields are written on the main looper, not on the thread that parsed the
			// reply.
			Handler mainHandler = new Handler(context.getMainLooper());
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					order.setIdTransportServiceType(idts);
					order.setTransportServiceOptions(transportServiceOptions);
					order.setState(state);
					order.setDateStart(dateStart);
					order.setSource(source);
					order.setDestination(destination);
                    order.setDistance(distance);
					order.setSourceCoords(sourceLat, sourceLng);
					if (lastDriverLat != null && lastDriverLng != null)
						order.setLastDriverCoords(lastDriverLat, lastDriverLng);
					order.setStops(stops);
					order.setAdditionalServices(additionalServices);
					order.setCost(cost);
					order.setCostToPay(costToPay);
					order.setBonusPay(bonusPay);
					order.setCommission(commission);
					order.setComment(comment);
					order.setLast(isLast);
					order.setCashless(cashless);
					order.setLegalEntityName(legalEntityName);
					order.setSingleDriver(singleDriver);
					order.setDateState(dateState);
					order.setDateEdit(dateEdit);
					// Called after every setter, so it runs once the order holds the new values.
					order.setUpdated();

					// Both preliminary stores are re-sorted because dateStart may have changed.
					STDriverApp.getApplication(context)
							.getPreliminaryOrders().edit(context)
							.sortByStartTime();
					STDriverApp.getApplication(context)
							.getMyPreliminaryOrders().edit(context)
							.sortByStartTime();
				}
			});

			// Posted to the same looper after the update task, so notifyListeners runs only after
			// the order fields are set.
			mainHandler = new Handler(context.getMainLooper());
			mainHandler.post(new Runnable() {
				public void run() {
					notifyListeners();
				}
			});

			// a newly offered order, or a confirmed one when loading current order details
			if (state == 2
					|| (state == 4
							&& getClass().equals(
									CurrentOrderDetailsRequest.class))) {
			
				// The exact runtime class is compared, so only
				// DriverPreliminaryOrderDetailsRequest gets DRIVER_RPELIMINARY and every other
				// class gets CURRENT.
				OrderType orderType = OrderType.CURRENT;
				if (getClass().equals(
						DriverPreliminaryOrderDetailsRequest.class)) {

					orderType = OrderType.DRIVER_RPELIMINARY;
				}
				
				final OrderType orderTypeForHandler = orderType;
				Log.i(LOG_TAG, "onSuccess: orderType = " + orderType);

				Handler handler = new Handler(context.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {

						// Foreground and screen state are sampled when the task runs and passed to
						// both OrderActivity and notifyNewOrder.
						boolean foreground = Tools.isAppOnForeground(context);
						boolean screenWasOn = ((PowerManager) context
								.getSystemService(Context.POWER_SERVICE)).isScreenOn();
							// OrderActivity opens for non-CURRENT orders, or for CURRENT ones when
							// no new-order listener is registered. FLAG_ACTIVITY_NEW_TASK lets
							// startActivity work from a non-Activity context.
							if (!STDriverApp.getApplication(context)
								.getEventManager().hasNewOrderListener() || orderTypeForHandler != OrderType.CURRENT) {
                        	context.startActivity(new Intent(context,
                                	OrderActivity.class)
                                	.putExtra("orderId", order.getId())
                                	.putExtra("preliminary", orderTypeForHandler)
                                	.putExtra("instant", true)
                                	.putExtra(Constants.IntentExtra.FOREGROUND, foreground)
                                	.putExtra(Constants.IntentExtra.SCREEN_WAS_ON, screenWasOn)
                                	.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}
						// A CURRENT order always goes through notifyNewOrder, even when the
						// activity was also started.
						if (orderTypeForHandler == OrderType.CURRENT) {
							Log.i(LOG_TAG, "onSuccess: calling notifyNewOrder");
							STDriverApp.getApplication(context)
									.getEventManager()
									.notifyNewOrder(order.getId(), foreground, screenWasOn);
						}
					}
				});
			}
		} catch (Exception e) {
			// Any parse or cast failure ends here after printing, so nothing is posted and
			// listeners are not told.
			e.printStackTrace();
		}
	}

	/**
	 * Subclass hook that runs on the main thread after the order fields are updated.
	 */
	protected abstract void notifyListeners();
}
