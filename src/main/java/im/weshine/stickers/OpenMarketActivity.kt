package im.weshine.stickers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import io.flutter.plugin.common.MethodCall

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.HashMap

class OpenMarketActivity : AppCompatActivity() {
    companion object MarketLauncher {

        /**
         * Shared by all companion calls. queryMarketApps only fills "list" while this is non-null,
         * so setting it to null leaves its result map empty.
         */
        var instance:OpenMarketActivity? = OpenMarketActivity()

        fun openMarketDetail(methodCall: MethodCall, mainActivity: MainActivity): Boolean {
            val params = methodCall.arguments as Map<*, *>
            val app: String? = params["appPkg"] as String?
            val uri: Uri = Uri.parse("market://details?id=$app")
            val intent = Intent("android.intent.action.VIEW", uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            print("instance$instance")
            return try {
                mainActivity.startActivity(intent)
                true
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }
        }

        fun queryMarketApps(methodCall: MethodCall?,mainActivity: MainActivity):Map<String,Any>{
            val primaryApps:ArrayList<String> = arrayListOf()
            primaryApps.add("com.xiaomi.market")
            primaryApps.add("com.qihoo.appstore")
            primaryApps.add("com.wandoujia.phoenix2")
            primaryApps.add("com.tencent.android.qqdownloader")
            primaryApps.add("com.taptap")
            val apps:ArrayList<String> = arrayListOf()
            var data = HashMap<String, Any>()

            // find the apps that can handle the market:// scheme
            val marketIntent = Intent().apply {
                action = Intent.ACTION_VIEW
                addCategory(Intent.CATEGORY_DEFAULT)
                this.data = Uri.parse("market://details?id=")
            }

            // A null or empty result returns the map with an empty list, before any installed
            // packages are fetched.
            val resInfos= mainActivity.packageManager?.queryIntentActivities(marketIntent,0)
            if(resInfos==null || resInfos.size==0){
                data["list"] = apps
                return data
            }

            // A package with several matching activities is added once per activity, and
            // findInstalledApps then returns one entry per occurrence.
            for (app in resInfos) {
                val pkgName:String = try {
                    app.activityInfo.packageName
                }catch (ex:Exception){
                    ex.printStackTrace()
                    ""
                }
                if(!TextUtils.isEmpty(pkgName)){
                    apps.add(pkgName)
                }
            }

            if(instance!=null)
                data["list"] = instance!!.findInstalledApps(apps, mainActivity.packageManager)
            return data
        }

        fun navigateToMarket(methodCall:MethodCall,mainActivity: MainActivity):Boolean{
            var result:Boolean = false
            val map = methodCall.arguments as Map<*, *>
            var app: String? = map["appPkg"] as String?
            var marketPkg: String? = map["marketPkg"] as String?
            var uri: Uri? = null
            try {
                uri = Uri.parse("market://details?id=$app")
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.data = uri
                // A null or empty marketPkg lets the system pick any handler. Otherwise only that
                // package may handle the intent, and if it has no matching activity the
                // ActivityNotFoundException branch returns false.
                if(!TextUtils.isEmpty(marketPkg))
                    intent.setPackage(marketPkg)
                mainActivity.startActivity(intent)
                result = true
            } catch (e: ActivityNotFoundException) {
                Log.e("im.weshine.stickers", "navigateToMarket: no market app installed")
                result = false
            }catch (e:Throwable){
                result = false
            }
            return result
        }
    }

    /**
     * Returns one entry per element of primaryApps that matches an installed package, in
     * primaryApps order. A null or empty input returns an empty list. packageManager is the
     * calling activity's, as the instance made in the companion has no context of its own.
     */
    fun findInstalledApps(primaryApps:ArrayList<String>?, packageManager: PackageManager):ArrayList<Map<String, String>>{
        val apps = ArrayList<Map<String, String>>()
        if(primaryApps == null || primaryApps.size == 0){
            return apps
        }
        // Fetched once. Each primaryApps element scans the whole list and stops at its first
        // match, so the work grows with both sizes.
        val packagesInfo = packageManager.getInstalledPackages(0)
        val packCount = packagesInfo.size
        val count = primaryApps.size
        for(i in 0 until count){
            for(t in 0 until packCount){
                val pkgName:String = primaryApps[i]
                val packInfo = packagesInfo[t]
                val curPkg: String = try {
                    packInfo.packageName
                }catch (ex:Exception){
                    ex.printStackTrace()
                    ""
                }
                if(TextUtils.isEmpty(curPkg))
                    continue
                if(curPkg != pkgName)
                    continue
                val map:MutableMap<String,String> = HashMap()
                val drawable = packInfo.applicationInfo.loadIcon(packageManager)
                // Adaptive and vector icons are no BitmapDrawable: they are drawn onto a bitmap.
                val iconBitmap = if (drawable is BitmapDrawable) drawable.bitmap else Bitmap.createBitmap(
                    drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888).also {
                    drawable.setBounds(0, 0, it.width, it.height)
                    drawable.draw(Canvas(it))
                }
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality of 100 has no effect. The bytes become the
                // appIcon string.
                iconBitmap.compress(Bitmap.CompressFormat.PNG,100,stream)
                val bytes = stream.toByteArray()
                var encoded= Base64.encodeToString(bytes, Base64.DEFAULT)
                // strip the line breaks that Base64.DEFAULT inserts
                encoded = encoded.replace(Regex("\n"), "")
                // loadLabel gives a CharSequence, which is converted to plain text for the map.
                map["appName"] = packInfo.applicationInfo.loadLabel(packageManager).toString()
                map["appIcon"] = encoded
                map["packageName"] = packInfo.packageName
                map["versionName"] = packInfo.versionName
                apps.add(map)
                break
            }
        }
        return apps
    }
}
