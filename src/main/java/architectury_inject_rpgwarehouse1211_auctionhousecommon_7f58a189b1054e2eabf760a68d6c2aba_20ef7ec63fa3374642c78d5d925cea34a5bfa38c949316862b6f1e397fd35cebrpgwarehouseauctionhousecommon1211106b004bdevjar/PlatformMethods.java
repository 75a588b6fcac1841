/*
 * Reports the platform this build targets by returning a fixed identifier string on every call to
 * getCurrentTarget.
 */
package architectury_inject_rpgwarehouse1211_auctionhousecommon_7f58a189b1054e2eabf760a68d6c2aba_20ef7ec63fa3374642c78d5d925cea34a5bfa38c949316862b6f1e397fd35cebrpgwarehouseauctionhousecommon1211106b004bdevjar;

public final class PlatformMethods {
   public static String getCurrentTarget() {
      return "neoforge";
   }
}
