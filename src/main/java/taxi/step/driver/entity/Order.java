/*
 * Taxi order model that gathers data through setters and renders it as HTML for the order list and
 * the details screen. The constructor marks the order as needing an update. updateDataIfExprired
 * raises that flag again when a newer edit stamp arrives, and setUpdated clears it and sets
 * dataReady, which forList needs before it renders anything. Cargo dimensions come from the
 * transport-service options JSON, parsed on construction and on every setTransportServiceOptions
 * call. The start date accessors, dataReady and both renderers synchronize on the instance.
 */
package taxi.step.driver.entity;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;

/**
 * Класс заказа
 */
public class Order extends Entity
{

	private static final String LOG_TAG = "STDriver-Order";

	private Date dateStart;
	private String source;
	private String destination;
	private ArrayList<String> stops;
    private double sourceLat, sourceLng;
    /**
     * Both coordinates start at -1 and keep that value until setLastDriverCoords is called.
     */
    private double lastDriverLat = -1, lastDriverLng = -1;

	private int state;
	private String comment;


	/**
	 * A percentage of cost; forDetails turns it into a ruble amount and highlights values above
	 * 25.
	 */
	private int commission = 0;
	private int cost;
    private boolean isLast;
	private String legalEntityName;
	private List<AdditionalService> additionalServices;


	private boolean cashless;
	private int costToPay;
	private boolean driverNotifiedIn6Hours;
	private boolean driverNotifiedIn1Hour;

    private boolean dataReady;

    private int idTransportServiceType;
    private float cargoWeight;
    private float cargoLength;
    private float cargoWidth;
    private float cargoHeight;
    private String transportServiceOptions;

	private Date dateState;
	private boolean singleDriver;

	private String dateEdit;
	private boolean needsUpdate;

	private boolean bonusPay;
    private Double distance;

	public Order(int id, int idTransportServiceType, String transportServiceOptions, String dateEdit)
	{
		super(id);

		this.idTransportServiceType = idTransportServiceType;
		this.transportServiceOptions = transportServiceOptions;
        this.dateEdit = dateEdit;

		// Runs before the flags below, filling the cargo fields when the JSON is usable and
		// leaving them at 0 otherwise.
		extractTransportServiceOptions(this.transportServiceOptions);
		needsUpdate = true;
		driverNotifiedIn6Hours = false;
		driverNotifiedIn1Hour = false;
		this.distance = 0.0d;
	}

	public void setLegalEntityName(String legalEntityName)
	{

		// Null or whitespace-only names become null; for example, "  " gives null and " Name "
		// gives "Name".
		if (legalEntityName != null && legalEntityName.trim().length() != 0)
		{
			this.legalEntityName = legalEntityName.trim();
		}
		else
		{
			this.legalEntityName = null;
		}

	}

	public void setAdditionalServices(List<AdditionalService> additionalServices)
	{
		this.additionalServices = additionalServices;
	}

	public void setComment(String s)
	{
		// Expects a non-null string; forDetails checks the trimmed value for emptiness.
		this.comment = s.trim();
	}

	public String getComment()
	{
		return comment;
	}

	public boolean needsUpdate()
	{
		return needsUpdate;
	}

	public void updateDataIfExprired(Order order)
	{
		// Edit stamps are compared as strings, so they order correctly only when both use the same
		// fixed-width format. A newer stamp sets needsUpdate, while an equal or older one leaves
		// the flag as it was.
		if (dateEdit.compareTo(order.dateEdit) < 0)
		{
			needsUpdate = true;
			Log.i("API", "Заказ " + getId() + " нужно обновить");
		}
	}

	public void setDateEdit(String dateEdit)
	{
		this.dateEdit = dateEdit;
	}

	public String getDateEdit()
	{
		return this.dateEdit;
	}

	/**
	 * The only place that clears needsUpdate and sets dataReady; until it runs, forList returns an
	 * empty string.
	 */
	public void setUpdated()
	{
		needsUpdate = false;
		dataReady = true;
		Log.i("API", "Заказ " + getId() + " обновлен");
	}

	public int getIdTransportServiceType()
	{
		return idTransportServiceType;
	}

	public void setIdTransportServiceType(int idTransportServiceType)
	{
		this.idTransportServiceType = idTransportServiceType;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}

	public synchronized void setDateStart(Date dateStart)
	{
		this.dateStart = dateStart;
	}

	public synchronized Date getDateStart()
	{
		return dateStart;
	}

	public void setSource(String source)
    {
        this.source = source;
    }

    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    public void setDistance(Double distance)
    {
        this.distance = distance;
    }

	public void setSourceCoords(double sourceLat, double sourceLng)
	{
		this.sourceLat = sourceLat;
		this.sourceLng = sourceLng;
	}

	public void setLastDriverCoords(double lastDriverLat, double lastDriverLng)
	{
		this.lastDriverLat = lastDriverLat;
		this.lastDriverLng = lastDriverLng;
	}

	public void setStops(List<String> stops)
	{
			// Copies the list so that later changes by the caller do not alter the stops; a null
			// argument throws NullPointerException.
			this.stops = new ArrayList<String>(stops);
	}

    public void setCost(int cost)
    {
        this.cost = cost;
    }

	public void setCommission(int commission)
	{
		this.commission = commission;
	}

	public void setLast(boolean last)
	{
		isLast = last;
	}

	public boolean isLast()
	{
        return isLast;
    }

    public synchronized boolean dataReady()
    {
        return dataReady;
    }

    public synchronized String forList()
    {
        // An order whose details have not been loaded yet shows as an empty entry instead of one
        // with null fields.
        if(!dataReady)
            return "";

		StringBuilder sb = new StringBuilder();

		sb.append(Constants.sdfShort.format(dateStart));
		sb.append("<br>");

        // Type 1 adds nothing, types 2 and 3 add a labelled line with an image tag, and any other
        // value adds nothing.
        switch (idTransportServiceType)
        {
            case 1:
                break;
            case 2:
                sb.append("Перевозка груза    <img src=\"truck\"><br>");
                break;
            case 3:
                sb.append("Эвакуация    <img src=\"tow_truck\"><br>");
        }

        sb.append(source);
        sb.append("<br>");
        sb.append(destination);
        sb.append("<br>");
        sb.append("Сумма ");
        sb.append(cost);
        sb.append(" р.");
        if(cashless)
        {
            sb.append("<img src=\"bank\">");
        }
		return sb.toString();
	}

	/**
	 * Builds labelled sections in a fixed order and converts them with Html.fromHtml, so text in
	 * fields such as source or comment is interpreted as HTML.
	 */
	public synchronized Spanned forDetails(Context context)
	{
		StringBuilder sb = new StringBuilder();

        sb.append("<small>Заказ:</small><br>&nbsp;&nbsp;№" + id + "<br>");
        switch (idTransportServiceType)
        {
            case 1:
                break;
            case 2:
                sb.append("<br><small>Перевозка груза.</small><br> Масса: " + cargoWeight + "кг<br>Длина: " + cargoLength + "м<br>Ширина: " + cargoWidth + "м<br>Высота: " + cargoHeight + "м<br><br>");
                break;
            case 3:
                sb.append("<br>Эвакуация транспортного средства<br><br>");
                break;
        }

		// The state name comes from the application object, which is why this method needs a
		// Context.
		sb.append("<small>Статус:</small><br>&nbsp;&nbsp;" + STDriverApp.getApplication(context).stateName(state) + "<br>");
		sb.append("<small>Время подачи:</small><br>&nbsp;&nbsp;" + Constants.sdfShort.format(dateStart) + "<br>");

		sb.append("<small>Подача:</small><br>&nbsp;&nbsp;" + source + "<br>");

		// The stops and additional-services sections are added only when their lists are non-null
		// and non-empty.
		if (stops != null && stops.size() > 0) {
            sb.append("<small>Остановки:</small><br>");
            for (String stop : stops) {
                sb.append("&nbsp;&nbsp;" + stop + "<br>");
            }
        }

		sb.append("<small>Назначение:</small><br>&nbsp;&nbsp;" + destination + "<br>");

		if (additionalServices != null && additionalServices.size() > 0)
		{
			sb.append("<small>Дополнительные услуги:</small><br>");
			for (AdditionalService as : additionalServices)
			{
				sb.append("&nbsp;&nbsp;" + as.getName() + "<br>");
			}
		}

		sb.append("<small>Сумма:</small><br>&nbsp;&nbsp;" + cost + " р.<br>");

		// Cashless and bonus payment each print the same costToPay; if both flags are set, the
		// amount appears twice.
		if (cashless) {
			sb.append("<small>Безналичный заказ, на руки:</small><br>&nbsp;&nbsp;" + costToPay + " р.<br>");
		}

		if (bonusPay)
		{
		    sb.append("<small>Клиент оплачивает бонусами, на руки:</small><br>&nbsp;&nbsp;" + costToPay + " р.<br>");
		}

		// Example: cost 500 with commission 20 gives 500*20/100 = 100, formatted as "100.00" or
		// "100,00" depending on the default locale.
		String comm = String.format("%.2f", (float) cost * commission / 100f);

		// A zero or negative commission adds no line; 1 to 25 is shown plain, and anything above
		// 25 is shown in red.
		if (commission > 0 && commission <= 25) {
			sb.append("<small>Комиссия:</small><br>&nbsp;&nbsp;<small>" + comm + " р.</small><br>");
		} else if (commission > 25) {
			sb.append("<small>Комиссия:</small><br>&nbsp;&nbsp;<small><font color=\"#E60C0C\">" + comm + " р.</font></small><br>");
		}

		if (comment != null && comment.length() > 0)
		{
			sb.append("<small>Примечание:</small><br>&nbsp;&nbsp;" + comment + "<br>");
		}

		return Html.fromHtml(sb.toString());
	}

    public Double getDistance()
    {
        return distance;
    }

    public double getSourceLat()
	{
		return sourceLat;
	}

	public double getSourceLng()
	{
		return sourceLng;
	}

	public double getLastDriverLat()
	{
		return lastDriverLat;
	}

	public double getLastDriverLng()
	{
		return lastDriverLng;
	}

	public boolean isInJob()
	{
		// Статусы, в которых заказ считается выполняемым
		Integer[] inJobStates = {4, 8, 9, 10, 13, 14};
		// State is autoboxed to Integer, so contains compares it by value against the listed
		// in-job codes.
		return Arrays.asList(inJobStates).contains(state);
	}

	/**
	 * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
	 */
	public void setSingleDriver(Boolean singleDriver)
	{
		this.singleDriver = singleDriver;
	}

	public void setDateState(Date date)
	{
		this.dateState = date;
	}

	/**
	 * Returns the remaining time as minutes and zero-padded seconds, or null if anything fails,
	 * for example when dateState was never set.
	 */
	public String getOfferTimeout()
	{
		String res = null;

		try
		{
			// На принятие заказа: 3 минуты для единственного водителя, иначе 1 минута
			long ms_diff = dateState.getTime() + (singleDriver ? Constants.Timeout.THREE_MINUTES : Constants.Timeout.ONE_MINUTE) - System.currentTimeMillis();

			// An expired offer shows "0:00" instead of a negative time.
			if (ms_diff < 0)
			{
				ms_diff = 0;
			}

			// Example: 75500 ms left gives 75 s, which is 1 minute and 15 seconds, formatted as
			// "1:15"; leftover milliseconds are dropped.
			long s_diff = ms_diff / 1000;

			long min = s_diff / 60;
			long sec = s_diff % 60;

			res = String.format("%d:%02d", min, sec);
		}
		catch (Exception e)
		{

		}

		return res;
	}

    public void setCashless(boolean cashless)
    {
		Log.i("API", "cashless: " + " " + cashless);
        this.cashless = cashless;
    }

    public void setCostToPay(int costToPay)
    {
		Log.i("API", "costToPay: " + " " + costToPay);
        this.costToPay = costToPay;
    }

	public void setDriverNotifiedIn6Hours()
	{
		driverNotifiedIn6Hours = true;
	}

	public boolean isDriverNotifiedIn6Hours()
	{
		return driverNotifiedIn6Hours;
	}

	public void setDriverNotifiedIn1Hour()
	{
		driverNotifiedIn1Hour = true;
	}

	public boolean isDriverNotifiedIn1Hour()
	{
		return driverNotifiedIn1Hour;
	}

    public void setBonusPay(boolean bonusPay)
    {
        this.bonusPay = bonusPay;
    }

    public boolean getBonusPay()
    {
        return bonusPay;
    }

	public void setTransportServiceOptions(String transportServiceOptions)
	{
		this.transportServiceOptions = transportServiceOptions;
		extractTransportServiceOptions(this.transportServiceOptions);
	}

	private void extractTransportServiceOptions(String transportServiceOptions)
	{
        // Strings of two characters or fewer, such as "{}" or "", are skipped and leave the cargo
        // fields unchanged.
        if (transportServiceOptions != null && transportServiceOptions.length() > 2)
        {

            try
            {
                JSONObject transportServiceOptionsJSON = new JSONObject(transportServiceOptions);

                // Each value is read as a string and commas become dots, so "1,5" parses to 1.5. A
                // missing key or a bad number stops parsing at that field, and the fields already
                // set keep their new values.
                String cargoParameterStr = transportServiceOptionsJSON.getString("weight");
                cargoParameterStr = cargoParameterStr.replace(",", ".");
                cargoWeight = Float.valueOf(cargoParameterStr);

                cargoParameterStr = transportServiceOptionsJSON.getString("height");
                cargoParameterStr = cargoParameterStr.replace(",", ".");
                cargoHeight = Float.valueOf(cargoParameterStr);

                cargoParameterStr = transportServiceOptionsJSON.getString("length");
                cargoParameterStr = cargoParameterStr.replace(",", ".");
                cargoLength = Float.valueOf(cargoParameterStr);

                cargoParameterStr = transportServiceOptionsJSON.getString("width");
                cargoParameterStr = cargoParameterStr.replace(",", ".");
                cargoWidth = Float.valueOf(cargoParameterStr);

            }
            catch (JSONException jex)
            {
                Log.e(LOG_TAG, "Order extractTransportServiceOptions exception = " + jex.getMessage());
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "Order extractTransportServiceOptions exception = " + ex.getMessage());
            }
        }
	}

}
