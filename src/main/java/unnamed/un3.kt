package unnamed

typealias un3 = com.google.gson.annotations.SerializedName
