/*
 * Stateless static helpers. They convert dp to pixels and size a ListView to fit all its rows.
 * They format millisecond spans as text and check device state: whether a service is running,
 * foreground status, time zone, automatic time and battery optimization. They also read the app
 * version code, validate registration plates and compute a great-circle measure between two
 * Locations. The remaining helpers search car lists linearly by id and return -1 or null when
 * nothing matches.
 */
package taxi.step.driver.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import taxi.step.driver.entity.Car;
import taxi.step.driver.entity.CarBodyType;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarColor;
import taxi.step.driver.entity.CarModel;

public class Tools {
    /**
     * Scales dp by densityDpi / 160 and rounds the result; for example, 16 dp at 480 dpi gives 16
     * * 3 = 48 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.round(dp * ((float) dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Sets the list's height to the sum of all row heights plus the dividers, so every row shows
     * without scrolling. The list's context must be an Activity, or the cast below throws.
     */
    public static void adjustListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        Point displaySize = new Point();
        ((Activity) listView.getContext()).getWindowManager().getDefaultDisplay().getSize(displaySize);

        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i ++) {
            View listItem = listAdapter.getView(i, null, listView);
            // Each row is measured at most as wide as the display minus 16 dp, with unbounded
            // height, so wrapped content reports its full height.
            listItem.measure(
                    View.MeasureSpec.makeMeasureSpec(displaySize.x - dpToPx(listView.getContext(), 16), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.UNSPECIFIED
            );
            Log.i("API", i + ": " + listItem.getMeasuredHeight());
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of rows; three 50 px rows with 2 px dividers give
        // 150 + 2 * 2 = 154 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Takes milliseconds and drops the leftover below a second. For example, 3725000 gives
     * "1:02:05" and 90061000 gives "1 дн. 1:01:01". Hours are not zero-padded, and they are shown
     * whenever days or hours are nonzero.
     */
    public static String formatDuration(long duration) {
        long totalSeconds = duration / 1000;
        long seconds = totalSeconds % 60;
        long totalMinutes = totalSeconds / 60;
        long minutes = totalMinutes % 60;
        long totalHours = totalMinutes / 60;
        long hours = totalHours % 24;
        long days = totalHours / 24;
        String result =
                (days == 0 ? "" : days + " дн. ") +
                ((days == 0 && hours == 0) ? "" : hours + ":") +
                String.format("%02d:%02d", minutes, seconds);
        return result;
    }

    /**
     * Matches the service's fully qualified class name against each running service that
     * ActivityManager reports.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a process named exactly like the package has foreground importance. A
     * process named with a suffix does not match, and a null process list gives false.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes only when the current zone plus DST offset is UTC+3 and automatic network time is on.
     */
    public static boolean areTimeSettingsCorrect(Context context) {
        boolean bRes = true;

        Calendar cal = Calendar.getInstance();
        // Both offsets are in milliseconds, so dividing by 60000 gives minutes; for example,
        // 10800000 ms becomes 180.
        int nTZ = (cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET))/(60*1000);
        if( nTZ != 180 ) //Timezone_Offset + Daylight_Saving_Offset
            return false;

        // Before API 17 the auto-time flag is read from Settings.System, and from API 17 on from
        // Settings.Global. If the setting is missing, the stack trace is printed and the result
        // stays true.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                int nValue = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME);
                if( nValue != 1 ) //"Auto Date Time - ON"
                    bRes = false;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            try {
                int nValue = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME);
                if( nValue != 1 ) //"Auto Date Time - ON"
                    bRes = false;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return bRes;
    }

    /**
     * Below API 23 this always returns true. From API 23 on it is true only when the package is
     * exempt from battery optimizations, and false when no PowerManager is available.
     */
    public static boolean arePowerSettingsCorrect(Context context) {
        boolean bRes = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if( powerManager == null )
                return false;

            bRes = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return bRes;
    }

    /**
     * 3725000 gives "1 час. 2 мин. 5 сек."; hours always appear, days only when above zero.
     */
    public static String getTimeoutString(long timeout) {
        // No part is zero-padded, and milliseconds below a second are dropped, so 59999 gives "0
        // час. 0 мин. 59 сек.".
        long totalMinutes = timeout / 1000 / 60;
        long seconds = timeout / 1000 % 60;
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        long days = hours / 24;
        hours = hours % 24;

        String s = (days > 0 ? days + " дн. " : "") + hours + " час. " + minutes + " мин. " + seconds + " сек.";
        return s;
    }

    /**
     * Returns the installed package's versionCode, or 0 when the package cannot be found.
     */
    public static int getAppVersion(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * The do/while(false) block runs once and acts as a breakable block. Each break jumps to the
     * return with bWrong as set, and a plate passes if it matches either layout.
     */
    public static boolean checkRegistrationPlate(String registrationPlate) {
        boolean bWrong = false;
        do {
            // Only lengths 7 to 9 are accepted; a null plate throws here.
            if (registrationPlate.length() < 7 || registrationPlate.length() > 9) {
                bWrong = true;
                break;
            }

            registrationPlate = registrationPlate.toUpperCase();
            List<Character> latinLetters = Arrays.asList('A', 'B', 'E', 'K', 'M', 'H', 'O', 'P', 'C', 'T', 'Y', 'X');
            List<Character> cyrillicLetters = Arrays.asList('А', 'В', 'Е', 'К', 'М', 'Н', 'О', 'Р', 'С', 'Т', 'У', 'Х');
            // Each of the twelve Latin letters that has a Cyrillic look-alike is mapped to that
            // Cyrillic letter. A plate typed as "a123bc77" is therefore checked the same as one in
            // Cyrillic.
            for (int i = 0; i < cyrillicLetters.size(); ++i)
                registrationPlate = registrationPlate.replace(latinLetters.get(i), cyrillicLetters.get(i));

            //Первая форма такая: [Буква][Цифра][Цифра][Цифра][Буква][Буква]#..........[Цифра][Цифра].
            //Вторая: [Буква][Буква]............[Цифра][Цифра].
            boolean isFormat1, isFormat2;

            // The first layout needs length 8 or 9. It takes a letter, three digits, two letters,
            // then two or three digits; for example, "А123ВС77" passes.
            if (registrationPlate.length() < 8)
                isFormat1 = false;
            else {
                isFormat1 = true;
                for (int i = 1; i < 4; ++i) {
                    if (!Character.isDigit(registrationPlate.charAt(i))) {
                        isFormat1 = false;
                        break;
                    }
                }
                for (int i = 6; i < registrationPlate.length(); ++i) {
                    if (!Character.isDigit(registrationPlate.charAt(i))) {
                        isFormat1 = false;
                        break;
                    }
                }

                if (!cyrillicLetters.contains(registrationPlate.charAt(0)) ||
                    !cyrillicLetters.contains(registrationPlate.charAt(4)) ||
                    !cyrillicLetters.contains(registrationPlate.charAt(5)))
                    isFormat1 = false;
            }

            if( isFormat1 )
                break;

            // The second layout needs length 7 or 8. It takes two letters followed only by digits;
            // for example, "АВ12377" passes.
            if (registrationPlate.length() > 8)
                isFormat2 = false;
            else {
                if (!cyrillicLetters.contains(registrationPlate.charAt(0)) ||
                    !cyrillicLetters.contains(registrationPlate.charAt(1)))
                    isFormat2 = false;
                else {
                    isFormat2 = true;
                    for (int i = 2; i < registrationPlate.length(); ++i) {
                        if (!Character.isDigit(registrationPlate.charAt(i))) {
                            isFormat2 = false;
                            break;
                        }
                    }
                }
            }

            if( isFormat2 )
                break;

            bWrong = true;
        } while( false );

        return !bWrong;
    }

    /**
     * Computes the haversine term sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2), using sin²(x/2)
     * = (1 - cos x) / 2. Coordinates are in degrees and are converted to radians; identical
     * locations give 0.
     */
    public static long locationsToDistance(Location x, Location y) {
        // 0.017453292519943295 = PI / 180;
        double distance = 0.5 - Math.cos((x.getLatitude() - y.getLatitude()) * 0.017453292519943295) / 2 +
                Math.cos(y.getLatitude() * 0.017453292519943295) * Math.cos(x.getLatitude() * 0.017453292519943295) *
                        (1 - Math.cos((x.getLongitude() - y.getLongitude()) * 0.017453292519943295)) / 2;
        // asin(sqrt(a)) gives half the central angle in radians. Two points 1° apart on one
        // meridian give about 0.0087266, which the constant scales to about 14455.
        distance = Math.asin(Math.sqrt(distance));
        return Math.abs(Math.round(1.65646E06 * distance));
    }

    /**
     * Returns the index of the first car whose id matches, or -1 for a null list or no match. The
     * inner break exits only the for loop.
     */
    public static int findCarIndexById(ArrayList<Car> carsList, int idCar) {
        int nRes = -1;

        do {
            if (carsList == null)
                break;

            for (int i = 0; i < carsList.size(); ++i)
                if (idCar == carsList.get(i).getCarId()) {
                    nRes = i;
                    break;
                }
        } while(false);

        return nRes;
    }

    /**
     * Returns the first color whose id matches, or null when the list is null or has no match.
     */
    public static CarColor findCarColorById(List<CarColor> carColors, int id) {
        CarColor cc = null;
        if (carColors != null)
            for (CarColor c : carColors)
                if (c.getId() == id) {
                    cc = c;
                    break;
                }
        return cc;
    }

    /**
     * Returns the first brand with the given id, or null for a null list or no match.
     */
    public static CarBrand findCarBrandById(List<CarBrand> carBrands, int id) {
        CarBrand cb = null;
        if (carBrands != null)
            for (CarBrand c : carBrands)
                if (c.getId() == id) {
                    cb = c;
                    break;
                }
        return cb;
    }

    /**
     * Returns the first body type with the given id, or null for a null list or no match.
     */
    public static CarBodyType findCarBodyById(List<CarBodyType> carBodyTypes, int id) {
        CarBodyType cbt = null;
        if (carBodyTypes != null)
            for (CarBodyType c : carBodyTypes)
                if (c.getId() == id) {
                    cbt = c;
                    break;
                }
        return cbt;
    }

    /**
     * Returns the first model with the given id, or null for a null list or no match.
     */
    public static CarModel findCarModelById(List<CarModel> carModels, int id) {
        CarModel cm = null;
        if (carModels != null)
            for (CarModel c : carModels)
                if (c.getId() == id) {
                    cm = c;
                    break;
                }
        return cm;
    }

}
