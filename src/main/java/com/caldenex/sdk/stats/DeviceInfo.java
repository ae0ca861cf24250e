/*
 * Gathers device, network, locale and app details for a statistics SDK and formats them either as
 * JSON objects or as "key=value~" strings, and reads cached payload files whose names come from
 * SessionCache. buildDeviceJson and buildDeviceString produce nearly the same fields in the two
 * shapes, as do the two buildAppInfo methods, all calling the private helpers for IMEI, MAC, IP,
 * operator, network type, CPU, root check, phone number, time zone and location. Location goes
 * through a short-lived instance: getLocationText creates one, getLocation stores the last network
 * position in it, and getAddressText geocodes that. readJsonCache and readStringCache are static
 * synchronized and so share the class lock, while readFileFromList leaves the name of the file it
 * picked in the static lastListItem.
 */
package com.caldenex.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机设备信息
 */


/*
 	is:  SIM卡的国家码+运营商码
	ie:  IMEI 移动设备国际识别码
	ma:  mac地址
	di:  设备信息，由ie与ma串连取md5值
	db:  设备品牌
	mb: 设备Model
	ad: Android Id
	ca: 运营商代号
	lg: 语言
	ct: 国家
	tz: 时区
	ac: 接入方式
	ot: 操作系统
	os: 操作系统版本
	ir: 是否越狱
	pn: 电话号码
	rl: 分辨率
    cf: cpu信息
 */


class DeviceInfo {
    /**
     * Context used for system services and the geocoder; set once by the constructor.
     */
    private Context mContext = null;
    /**
     * Position stored by getLocation; getAddressText falls back to it when handed a null location.
     */
    private Location lastLocation;
    private LocationManager locationManager;

    /**
     * Static and shared by all callers: readFileFromList leaves the name of the last list entry
     * here, so it keeps the previous call's value until the next non-empty list.
     */
    protected static String lastListItem;
    

    /**
     * 构造函数
     * 
     * @param context
     */
    private DeviceInfo(final Context context) {
        // The constructor is private, so in this class only getLocationText creates instances,
        // each used for a single lookup.
        mContext = context;
    }

    /**
     * Returns the network provider's last known position without starting location updates. It
     * gives null when coarse location permission is missing, when no position is cached or when
     * any call throws. A position it finds is also kept in lastLocation.
     */
    public Location getLocation() {

        try {
            locationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);
            if (!DeviceInfo.hasPermission(mContext,
                    "android.permission.ACCESS_COARSE_LOCATION")) {
                return null;
            }
            // 获取最后一次的已知位置
            lastLocation = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation == null) {
                return null;
            }
            return lastLocation;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a location into text with a Geocoder set to the China locale, asking for one address.
     * It gives "Unknown" when loc and lastLocation are both null or the lookup throws IOException.
     * It gives the country name when the first address has one. Otherwise it gives the address
     * lines joined without separators, or an empty string when no address came back.
     */
    public String getAddressText(Location loc, Context ctx) {
        String strGeo = "Unknown";
        if (loc == null) {
            loc = lastLocation;
        }
        if (loc != null) {
            double locationLatitude = loc.getLatitude();
            double locationLongitude = loc.getLongitude();
            Geocoder gc = new Geocoder(ctx, Locale.CHINA);
            List<Address> addresses;
            try {
                addresses = gc.getFromLocation(locationLatitude,
                        locationLongitude, 1);
                StringBuilder sb = new StringBuilder();
                StringBuilder sb2 = new StringBuilder();
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    // Lines 0 through getMaxAddressLineIndex() are joined with no separator.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                        sb2.append(address.getAddressLine(i));
                    // A non-empty country name returns at once; in the other branch the province,
                    // city and street text is replaced by the joined address lines at the end of
                    // the try block.
                    String country = address.getCountryName();
                    if (country == null || country.equals("")) {
                        String adminArea = address.getAdminArea();
                        sb.append("adminArea(省)=" + address.getAdminArea())
                                .append("\n");
                        String locality = address.getLocality();
                        sb.append("locality(地区，市)=" + address.getLocality())
                                .append("\n");

                        String featureName = address.getFeatureName();
                        sb.append(
                                "FeatureName(街道)=" + address.getFeatureName())
                                .append("\n");
                        strGeo = sb.toString();

                        int end = sb2.indexOf("中国");
                        if (sb2.toString().equals("中国")) {
                            if (TextUtils.equals(adminArea, locality)) {
                                strGeo = locality + featureName;
                            } else {
                                strGeo = adminArea + locality + featureName;
                            }
                        } else if (end != -1) {
                            strGeo = sb2.toString().substring(end + 2);
                            strGeo = strGeo + featureName;
                        }
                        if (locality != null && locality.contains("市")) {
                            locality = locality.substring(0,
                                    locality.indexOf("市"));
                        }
                    } else {
                        return country;
                    }
                }
                strGeo = sb2.toString();
            } catch (IOException e) {
            }
        }
        return strGeo;
    }

    /**
     * 产生一个MD5字符串
     * 
     * @param pass
     *            数据字节
     * @return
     */
    public static String md5(String pass) {
        // Uppercase hex table: each digest byte becomes two characters, high nibble first, so the
        // 16-byte MD5 digest gives 32 characters.
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };

        try {
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset; a null pass throws here and the catch returns null.
            byte[] btInput = pass.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // byte0 is sign-extended to int before the shift, but & 0xf keeps only the wanted
                // nibble: for the byte 0xAB (-85), >>> 4 then & 0xf gives 10 ('A'), and & 0xf
                // alone gives 11 ('B').
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 检测是否有指定权限
     * 
     * @param context
     * @param permission
     *            权限名称
     * @return 有/无
     */
    protected static boolean hasPermission(Context context, String permission) {
        // Asks the PackageManager about this app's own package; any result other than
        // PERMISSION_GRANTED counts as missing.
        PackageManager pm = context.getPackageManager();
        int perm = pm.checkPermission(permission, context.getPackageName());
        if (perm == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 取cpu信息
     * 
     * @return
     */
    private static String getCpuInfo() {
        // Only the first line of /proc/cpuinfo is read; a missing or unreadable file leaves str2
        // null and the method returns null.
        String str1 = "/proc/cpuinfo";
        String str2 = null;
        try {
            FileReader fr = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(fr, 1024);
            str2 = localBufferedReader.readLine();
            localBufferedReader.close();
            fr.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        if (str2 != null) {
            // Keeps the trimmed text after the first colon: "Processor : ARMv7 rev 2" gives "ARMv7
            // rev 2". With no colon, indexOf gives -1 and substring(0) keeps the whole line.
            int i = str2.indexOf(':');
            str2 = str2.substring(i + 1);
        }
        return str2 != null ? str2.trim() : null;
    }

    /**
     * 生成会话ID
     * 
     * @param prefix
     *            前缀
     * @param context
     * @return 返回md5值
     */
    protected static String createSessionId(String prefix, Context context) {
        // The id is md5Hex(prefix + current milliseconds + device id), so calls made in different
        // milliseconds give different ids. Null is returned only when no telephony service is
        // available.
        String codeid;

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        String deviceid = "";
        try {
        	// The IMEI is read only with READ_PHONE_STATE granted; any exception from the read
        	// leaves deviceid as it was.
        	if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            	deviceid = tm.getDeviceId();
            }
        } catch (Exception e) {
        	
        }
    	
        // Fallback order is IMEI, then Wi-Fi MAC, then the literal "unkonwn", so the hash input
        // always has a device part. A null from getDeviceId is treated like empty by
        // TextUtils.isEmpty.
        if (TextUtils.isEmpty(deviceid)) {
    		deviceid = getMacAddress2(context);
    		if (deviceid == null) {
    			deviceid = "unkonwn";
    		}
    	}
        // Example: prefix "s", time 1000 and device id "abc" hash the text "s1000abc".
        long sid_tm = System.currentTimeMillis();
        // 取prefix
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(String.valueOf(sid_tm));
        sb.append(deviceid);
        codeid = StatsUtils.md5Hex(sb.toString());
        return codeid;

    }

    /**
     * 取当前文件缓存目录下的缓存数据
     * 
     * @param context
     * @return 返回json数据
     */
    protected static synchronized JSONObject readJsonCache(Context context) {
        // Reads the whole current cache file, deletes it, then parses it. static synchronized
        // locks on the class, so this method and readStringCache never run at the same time.
        String filename = SessionCache.getCurrentFileName(context);
        FileInputStream fis;
        String jsonString = "";
        try {
            fis = context.openFileInput(filename);
            byte[] buffer = new byte[16384];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                jsonString += new String(buffer, 0, count);
            }
            fis.close();
            // An empty file returns null and stays on disk, since the delete comes later.
            if (jsonString.length() == 0) {
                return null;
            }
            try {

                // The file is deleted before parsing, so its content is off disk whether or not it
                // parses; a parse failure returns null.
                SessionCache.deleteCurrentCacheFile(context);
                return new JSONObject(jsonString);
            } catch (JSONException localJSONException) {
                Log.i("MobileAgent_GDM", "[固定缓存文件中的数据] catch  localJSONException="
                        + localJSONException);
                // 数据不完整，删掉，以后就不读取这个文件了
                SessionCache.deleteCurrentCacheFile(context);
            } catch (Exception e) {
                Log.i("MobileAgent_GDM", "[固定缓存文件中的数据] catch  e =" + e);
            }

        } catch (FileNotFoundException localFileNotFoundException) {

            // A missing file is the no-cache case: it is logged and null is returned.
            Log.i("MobileAgent_GDM",
                    "[固定缓存文件中的数据] catch  localFileNotFoundException ="
                            + localFileNotFoundException);
        } catch (IOException localIOException) {
        }
        return null;
    }

  
    protected static synchronized String readStringCache(Context context) {
        // Same reading as readJsonCache, but returns the raw text without parsing; the file is
        // deleted only after a non-empty read.
        String filename = SessionCache.getCurrentFileName(context);
        FileInputStream fis;
        String jsonString = "";
        try {
            fis = context.openFileInput(filename);
            byte[] buffer = new byte[16384];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                jsonString +=new String(buffer, 0, count);
            }
            fis.close();
            if (jsonString.length() == 0) {
                return null;
            }
            SessionCache.deleteCurrentCacheFile(context);
            return jsonString;

        } catch (FileNotFoundException localFileNotFoundException) {

            Log.i("MobileAgent_GDM",
                    "[固定缓存文件中的数据22222] catch  localFileNotFoundException ="
                            + localFileNotFoundException);
        } catch (IOException localIOException) {
        }
        return null;
    }
    
    
    /**
     * 读取第一个缓存文件数据
     * 
     * @param context
     * @return
     */
    protected static JSONObject readPendingJson(Context context) {
        // Parses the file named by SessionCache.findCachedFileName and leaves it in place when it
        // parses; only content that fails to parse is deleted. Null for no file name, empty
        // content or any read failure.
        String currentFileName = SessionCache.findCachedFileName(context);
        if (currentFileName == null) {
            return null;
        }
        FileInputStream fis;
        try {
            fis = context.openFileInput(currentFileName);
            String jsonString = "";
            byte[] buffer = new byte[16384];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                jsonString += new String(buffer, 0, count);
            }
            fis.close();
            if (jsonString.length() == 0) {
                return null;
            }
            try {
                return new JSONObject(jsonString);
            } catch (JSONException localJSONException) {
                Log.i("MobileAgent_GDM", "catch JSONException");
                SessionCache.deleteCacheFile(context, currentFileName);
            } catch (Exception e) {

            }
        } catch (FileNotFoundException localFileNotFoundException) {
        } catch (IOException localIOException) {
        }
        return null;
    }


    /**
     * 读取列表中最后一个文件的数据
     * @param context
     * @param fileList
     * @return
     */
	protected static String readFileFromList(Context context,ArrayList fileList) {
		// The loop walks the whole list only to keep its last entry: for ["a", "b", "c"] both ret
		// and lastListItem end as "c". An empty list returns null without touching lastListItem,
		// and entries that are not strings throw ClassCastException.
		String ret = null;
		for (int i = 0; i < fileList.size(); i++) {
			lastListItem = (String) fileList.get(i);
            ret = lastListItem;
        }
		if(ret == null){
			return null;
		}
		// The chosen file is read but not deleted here.
		return readFileContent(context, ret);
	}
	
	
	/**
     * 读取错误缓存data
     * 
     * @param context
     * @return
     */
    protected static String readErrorCache(Context context) {
        // Null when SessionCache finds no error file, before any permission or network check.
        String errorFileName = SessionCache.findErrorFileName(context);
        if (errorFileName == null) {
            return null;
        }

        // The permission is checked first; with && DataSender.isWifiConnected is called only when
        // the network state may be read.
        PackageManager pm = context.getPackageManager();
        int permission = pm.checkPermission("android.permission.ACCESS_NETWORK_STATE",
                context.getPackageName());
     
        // The cached error data is returned only when Wi-Fi is connected and the state can be
        // checked. Otherwise the method gives null even if the file exists. The file is never
        // deleted here.
        if (permission == PackageManager.PERMISSION_GRANTED
                && DataSender.isWifiConnected(context)) {
        	return readFileContent(context, errorFileName);
        } else {
            return null;
        }
    }


	/**
	 * Reads a file from the app's private file storage into memory and decodes it in the platform
	 * default charset. Null for an empty file, a missing file or a read error; the last two are
	 * logged. Nothing is deleted.
	 */
	static String readFileContent(Context context, String ret) {
		FileInputStream fis;
        try {
            fis = context.openFileInput(ret);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            fis.close();
            // Decoded once, so a character split between two reads stays whole.
            String jsonString = bytes.toString();
            if (jsonString.length() == 0) {
                return null;
            }
            return jsonString;
        } catch (FileNotFoundException localFileNotFoundException) {
            Log.i("MobileAgent_GDM", "line 661 localFileNotFoundException="
                    + localFileNotFoundException);
        } catch (IOException localIOException) {
            Log.i("MobileAgent_GDM", "line 664 localIOException="
                    + localIOException);
        }
        return null;
	}
    
    
    
    /**
     * 创建app info json信息部分
     * 
     * @param context
     * @return
     */
    protected static JSONObject buildAppInfoJson(Context context) {
        // Keys: st is "Android", pi the version name, sv the fixed text "1.3", ai
        // MobileAgent.APP_ID, ci the channel from getChannel.
        JSONObject jsonObj = new JSONObject();
        String versionName = "Unknown";
        try {
            // Appending "" turns a null versionName into the text "null"; a package the manager
            // cannot find keeps "Unknown".
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName
                    + "";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        try {
            jsonObj.put("st", "Android");
            jsonObj.put("pi", versionName);
            jsonObj.put("sv", "1.3");
            jsonObj.put("ai", MobileAgent.APP_ID);
            jsonObj.put("ci", getChannel(context));
        } catch (JSONException localJSONException) {
            // Any JSONException makes the whole result null rather than partial, so callers must
            // handle null.
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * Reads the application meta-data key CHANNEL. A missing key, a value Bundle.getString cannot
     * return as a string, an empty value or any exception all fall back to
     * MobileAgent.defaultChannel.
     */
    private static String getChannel(Context context) {
        String strInfo = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                strInfo = appInfo.metaData.getString("CHANNEL");
                if (strInfo == null) {
                    strInfo = "";
                }
            }
        } catch (Exception e) {

        }
        if (TextUtils.isEmpty(strInfo)) {
            strInfo = MobileAgent.defaultChannel;
        }
        return strInfo;
    }

    /**
     * 创建app info string字符串
     * 
     * @param context
     * @return
     */
    protected static String buildAppInfoString(Context context) {
        // Same fields as buildAppInfoJson written as "key=value~" pairs, the last one included,
        // e.g. "st=Android~pi=2.1~sv=1.3~ai=...~ci=...~". Here the version defaults to an empty
        // string, not "Unknown".
        StringBuilder sb = new StringBuilder();
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName
                    + "";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        sb.append("st=Android");
        sb.append("~");
        sb.append("pi=" + versionName);
        sb.append("~");
        sb.append("sv=1.3");
        sb.append("~");
        sb.append("ai=" + MobileAgent.APP_ID);
        sb.append("~");
        String channel = getChannel(context);
        sb.append("ci=" + channel);
        sb.append("~");
        return sb.toString();
    }

    /**
     * 创建device json数据:
     * is,ie,ma,di,ip,mb,db,ca,lg,ct,tz,ac,ot,os,cf,ir,pn,rl,la,lo
     * 
     * @param context
     * @return
     */
    protected static JSONObject buildDeviceJson(Context context) {

        // Fields are filled in the order listed above. At this level only JSONException and
        // SecurityException are caught, and both make the whole result null; the inner try blocks
        // around ie, ca, ac and rl keep a failure there from sinking the object.
        JSONObject jsonObj = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // IMSI is 国家码+运营商码
            String imsi = getSubscriberId(tm);
            // is may be null when getSubscriberId is refused; JSONObject.put with a null value
            // removes the key, so is can be absent.
            jsonObj.put("is", imsi);
            // imei
            String deviceid = "";
            try {
            	if (hasPermission(context,"android.permission.READ_PHONE_STATE")) {
        			deviceid = tm.getDeviceId();
                }
            } catch (Exception e) {
            	
            }
            // Same fallback as createSessionId, except the last resort is an empty string.
            if (TextUtils.isEmpty(deviceid)) {
				deviceid = getMacAddress2(context);
				if (deviceid == null) {
					deviceid = "";
				}
			}
            jsonObj.put("ie", deviceid);

            // MAC Address
            String mac = getMacAddress2(context);
            if (!TextUtils.isEmpty(mac)) {
                jsonObj.put("ma", mac);
            } else {
                jsonObj.put("ma", "");
            }
            // md5(ie+ma)
            String mdi = StatsUtils.md5Hex(deviceid + mac);
            // di hashes ie followed by ma. With no IMEI, ie already holds the MAC, so the MAC is
            // hashed twice over; a null mac is concatenated as the four letters "null".
            jsonObj.put("di", mdi);
            String wifiIP = getIpAddress2(context);
            jsonObj.put("ip", wifiIP);
            // Model
            jsonObj.put("mb", Build.MODEL);
            // Brand
            jsonObj.put("db", Build.BRAND);

            try {
                String operator = getOperatorCode(tm);
                // ca is a five-digit IMSI prefix for the prefixes getOperatorCode lists, and an
                // empty string otherwise, including when it throws.
                jsonObj.put("ca", operator);
            } catch (Exception e) {
                jsonObj.put("ca", "");
            }

            // 取此刻语言、国别、时区信息
            Configuration cfig = context.getResources().getConfiguration();
            String osLanguage = cfig.locale.getLanguage();
            jsonObj.put("lg", osLanguage);
            // A copy, so the system settings are not written into the app's own configuration.
            Configuration netcfig = new Configuration(cfig);
            Settings.System.getConfiguration(
                    context.getContentResolver(), netcfig);
            if (netcfig != null && netcfig.locale != null) {
                // ct is the country's display name in the device's default language, not a code.
                jsonObj.put("ct", netcfig.locale.getDisplayCountry());
                // 依countryCode取Java TimeZone

                Calendar now = Calendar.getInstance(netcfig.locale);
                if (now != null) {
                    TimeZone localTimeZone = now.getTimeZone();
                    if (localTimeZone != null) {
                        // Calendar.getInstance(locale) takes the device default zone; the locale
                        // does not choose it.
                        jsonObj.put("tz", getTimeZoneText(localTimeZone));
                    } else {
                        // GMT+8 is the fixed value whenever no zone can be had.
                        jsonObj.put("tz", "GMT+8");
                    }
                } else {
                    jsonObj.put("tz", "GMT+8");
                }
            } else {
                jsonObj.put("ct", "");
                jsonObj.put("tz", "GMT+8");
            }

            try {
                String[] accessType = getNetworkType(context);
                // Only the access type at index 0 is sent; the mobile subtype at index 1 is
                // dropped.
                jsonObj.put("ac", accessType[0]);
            } catch (Exception e) {
                jsonObj.put("ac", "WI-FI");
            }

            jsonObj.put("ot", "Android");
            jsonObj.put("os", Build.VERSION.RELEASE);
            // cpu 型号
            String cpuInfo = getCpuInfo();
            // A null CPU line removes the cf key, and a null phone number removes pn the same way.
            jsonObj.put("cf", cpuInfo);
            // is rooted
            String isrooted = isRooted();
            jsonObj.put("ir", isrooted);
            String phoneNumber = getPhoneNumber(context);
            jsonObj.put("pn", phoneNumber);

            // 分辨率
            try {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                // Height comes first and follows the current orientation: a 1080 x 1920 portrait
                // screen gives "1920*1080".
                String resolution = String.valueOf(height) + "*"
                        + String.valueOf(width);
                jsonObj.put("rl", resolution);
            } catch (Exception e) {
                jsonObj.put("rl", "");
            }

            // 坐标
            StringBuilder sb = new StringBuilder();
            // getLocationText also runs a Geocoder lookup for the address text on the calling
            // thread.
            Location loc = getLocationText(context, sb);
            if (loc != null) {

                // Coordinates go in as strings, while the fallback writes the number -1.0, so the
                // JSON type of la and lo depends on whether a position exists.
                jsonObj.put("la", String.valueOf(loc.getLatitude()));
                jsonObj.put("lo", String.valueOf(loc.getLongitude()));

            } else {
                jsonObj.put("la", -1.0);
                jsonObj.put("lo", -1.0);
            }
        } catch (JSONException e) {

            jsonObj = null;

        } catch (SecurityException e) {
            jsonObj = null;

        }

        return jsonObj;
    }

    /**
     * Creates a one-off instance, appends its address text to sb and returns the position, or null
     * when there is none.
     */
    private static Location getLocationText(Context context, StringBuilder sb) {
        DeviceInfo gloInfo = new DeviceInfo(context);

        Location loc = gloInfo.getLocation();

        sb.append(gloInfo.getAddressText(loc, context));
        return loc;
    }

    /**
     * 创建device string 字符串:
     * is,ie,ma,di,ip,db,mb,ad,ca,lg,ct,tz,ac,os,cf,ir,pn,rl,la,lo
     * 
     * @param context
     * @return
     */
    protected static String buildDeviceString(Context context) {

        // Writes the buildDeviceJson fields as "key=value~" pairs, adding ad (Android ID) and
        // leaving out ot. di prefers a saved value, os joins "Android" with the release, and la
        // and lo fall back to "-1". Only SecurityException is caught, and it makes the whole
        // result null.
        StringBuilder sb = new StringBuilder();
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // IMSI is 国家码+运营商码
            String imsi = getSubscriberId(tm);
            // A null IMSI is written as the text "null" by string concatenation, giving
            // "is=null~"; the same holds for ad, cf and pn.
            sb.append("is=" + imsi);
            sb.append("~");
            // imei
            String deviceid = "";
            // As in buildDeviceJson, a failed IMEI read only falls back to the MAC.
            try {
                if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                    deviceid = tm.getDeviceId();
                }
            } catch (SecurityException e) {
            }
            if (TextUtils.isEmpty(deviceid)) {
                deviceid = getMacAddress2(context);
                if (deviceid == null) {
                    deviceid = "";
                }
            }

            sb.append("ie=" + deviceid);
            sb.append("~");

            // MAC Address
            String mac = getMacAddress2(context);
            if (!TextUtils.isEmpty(mac)) {
                sb.append("ma=" + mac);
                sb.append("~");
            } else {
                // A missing MAC is sent empty, as in the JSON form.
                sb.append("ma=");
                sb.append("~");
            }
            // md5(ie+ma)，优先使用已保存的设备ID
            SharedPreferences preferences = SessionCache.getPrefs(context);
            // di is computed once and kept under device_id in SessionCache's preferences, so later
            // calls send the same value even if the IMEI or MAC changes; commit() writes at once.
            // Without preferences it is hashed afresh each time.
            if (preferences != null) {
                String savedDeviceId = preferences.getString("device_id", "");
                if (!TextUtils.isEmpty(savedDeviceId)) {
                    sb.append("di=" + savedDeviceId);
                    sb.append("~");
                } else {
                    String mdi = StatsUtils.md5Hex(deviceid + mac);
                    preferences.edit().putString("device_id", mdi).commit();
                    sb.append("di=" + mdi);
                    sb.append("~");
                }
            } else {
                String mdi = StatsUtils.md5Hex(deviceid + mac);
                sb.append("di=" + mdi);
                sb.append("~");
            }
            String wifiIP = getIpAddress2(context);
            sb.append("ip=" + wifiIP);
            sb.append("~");
            // Brand
            sb.append("db=" + Build.BRAND);
            sb.append("~");
            // Model
            sb.append("mb=" + Build.MODEL);
            sb.append("~");
            // Android Id
            String androidId = Secure.getString(context.getContentResolver(),
                    Secure.ANDROID_ID);
            sb.append("ad=" + androidId);
            sb.append("~");

            try {
                String operator = getOperatorCode(tm);
                sb.append("ca=" + operator);
                sb.append("~");
            } catch (Exception e) {
                sb.append("ca=");
                sb.append("~");
            }

            // 取此刻语言、国别、时区信息
            Configuration cfig = context.getResources().getConfiguration();
            String osLanguage = cfig.locale.getLanguage();
            sb.append("lg=" + osLanguage);
            sb.append("~");
            Configuration netcfig = new Configuration(cfig);
            Settings.System.getConfiguration(
                    context.getContentResolver(), netcfig);
            if (netcfig != null && netcfig.locale != null) {
                sb.append("ct=" + netcfig.locale.getDisplayCountry());
                sb.append("~");
                // 依countryCode取Java TimeZone

                Calendar now = Calendar.getInstance(netcfig.locale);
                if (now != null) {
                    TimeZone localTimeZone = now.getTimeZone();
                    if (localTimeZone != null) {
                        sb.append("tz=" + getTimeZoneText(localTimeZone));
                        sb.append("~");
                    } else {
                        sb.append("tz=GMT+8");
                        sb.append("~");
                    }
                } else {
                    sb.append("tz=GMT+8");
                    sb.append("~");
                }
            } else {
                sb.append("ct=");
                sb.append("~");
                sb.append("tz=GMT+8");
                sb.append("~");
            }
            try {
                String[] accessType = getNetworkType(context);

                sb.append("ac=" + accessType[0]);
                sb.append("~");
            } catch (Exception e) {
                sb.append("ac=WI-FI");
                sb.append("~");
            }

            // No separator: release 4.4 gives "os=Android4.4".
            sb.append("os=Android" + Build.VERSION.RELEASE);
            sb.append("~");
            // cpu 型号
            String cpuInfo = getCpuInfo();
            sb.append("cf=" + cpuInfo);
            sb.append("~");
            // is rooted
            String isrooted = isRooted();
            sb.append("ir=" + isrooted);
            sb.append("~");
            String phoneNumber = getPhoneNumber(context);
            sb.append("pn=" + phoneNumber);
            sb.append("~");

            // 分辨率
            String resolution = "";
            try {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                resolution = String.valueOf(height) + "*"
                        + String.valueOf(width);
                sb.append("rl=" + resolution);
                sb.append("~");
            } catch (Exception e) {
                sb.append("rl=");
                sb.append("~");
            }

            // 坐标
            StringBuilder sbs = new StringBuilder();
            Location loc = getLocationText(context, sbs);
            if (loc != null) {

                sb.append("la=" + String.valueOf(loc.getLatitude()));
                sb.append("~");
                sb.append("lo=" + String.valueOf(loc.getLongitude()));
                sb.append("~");
            } else {
                // Text "-1" here, where the JSON form puts the number -1.0.
                sb.append("la=-1");
                sb.append("~");

                sb.append("lo=-1");
                sb.append("~");
            }
        } catch (SecurityException e) {
        	return null;

        }

        // Every pair ends in "~", so the result ends with one too.
        return sb.toString();
    }

    /**
     * Returns {access type, mobile subtype}. It gives "Wi-Fi" when the Wi-Fi network is connected,
     * and otherwise "2G/3G" with the subtype name when mobile data is connected. Missing
     * ACCESS_NETWORK_STATE, no connectivity service or no connected network gives "Unknown". Wi-Fi
     * is checked first, so with both connected the answer is Wi-Fi.
     */
    private static String[] getNetworkType(Context context) {
        String[] accessType = { "Unknown", "Unknown" };

        PackageManager pm = context.getPackageManager();
        int permission = pm.checkPermission(
                "android.permission.ACCESS_NETWORK_STATE",
                context.getPackageName());
        if (permission != PackageManager.PERMISSION_GRANTED) {
            accessType[0] = "Unknown";
            return accessType;
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            accessType[0] = "Unknown";
            return accessType;
        }

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null
                && info.getState() == NetworkInfo.State.CONNECTED) {
            accessType[0] = "Wi-Fi";
            return accessType;
        }

        info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null
                && info.getState() == NetworkInfo.State.CONNECTED) {
            accessType[0] = "2G/3G";
            accessType[1] = info.getSubtypeName();
        }
        return accessType;

    }

    /**
     * Null when the Wi-Fi service is missing or any call throws; otherwise whatever WifiInfo
     * reports.
     */
    private static String getMacAddress2(Context context) {

        String macAddress = null;
        try {
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            macAddress = info.getMacAddress();

        } catch (Exception e) {
        }
        return macAddress;
    }

    /**
     * Gives "Y" when a file named su exists in any of the five listed directories, and "N"
     * otherwise or when a check throws.
     */
    private static String isRooted() {
        try {
            String[] paths = { "/system/bin/", "/system/xbin/",
                    "/system/sbin/", "/sbin/", "/vendor/bin/" };
            for (int i = 0, count = paths.length; i < count; i++) {
                File file = new File(paths[i] + "su");
                if (file.exists()) {
                    return "Y";
                }
            }
            return "N";

        } catch (Exception e) {
            return "N";
        }
    }

    /**
     * @param tm
     * @return 运营商代号
     */
    private static String getOperatorCode(TelephonyManager tm) {
        // Keeps the first five digits only for IMSIs starting with one of the five listed
        // prefixes, else an empty string: "460021234567890" gives "46002". A null IMSI throws
        // NullPointerException here, which both callers catch and turn into an empty ca.
        String operatorCode = "";
        String imsi = tm.getSubscriberId();

        if (imsi.startsWith("46000") || imsi.startsWith("46002")
                || imsi.startsWith("46007")) {
            // 中国移动
            operatorCode = imsi.substring(0, 5);
        } else if (imsi.startsWith("46001")) {
            // 中国联通
            operatorCode = imsi.substring(0, 5);
        } else if (imsi.startsWith("46003")) {
            // 中国电信
            operatorCode = imsi.substring(0, 5);
        }
        return operatorCode;
    }

    /**
     * IMSI; null where the phone state may not be read.
     */
    private static String getSubscriberId(TelephonyManager tm) {
        try {
            return tm.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The zone's raw offset, which ignores daylight saving. For example, +5:30 gives "GMT+5:30"
     * and -18000000 ms gives "GMT-5".
     */
    private static String getTimeZoneText(TimeZone zone) {
        // Integer division truncates toward zero, so -3:30 (-210 minutes) gives 3 hours and a
        // remainder of -30; signs come from offsetMinutes, giving "GMT-3:30". A zero offset gives
        // "GMT+0".
        int offsetMinutes = zone.getRawOffset() / 60000;
        return "GMT" + (offsetMinutes < 0 ? "-" : "+") + Math.abs(offsetMinutes) / 60
                + (offsetMinutes % 60 != 0 ? ":" + Math.abs(offsetMinutes % 60) : "");
    }

    private static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 获得本机号码; null where the phone state may not be read
        try {
            return tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    private static String getIpAddress2(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return "0.0.0.0";
        }
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        // The int holds the first octet in its low byte, so it is read from the bottom up:
        // 0x0101A8C0 gives 192.168.1.1. Using >>> for the top byte keeps octets over 127 from
        // turning negative.
        int i = wifiinfo.getIpAddress();

        StringBuilder sb = new StringBuilder();

        sb.append((i & 0xFF) + ".");

        sb.append(((i >> 8) & 0xFF) + ".");
        sb.append(((i >> 16) & 0xFF) + ".");
        sb.append((i >>> 24));
        return sb.toString();
    }

}
