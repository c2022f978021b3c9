/*
 * Bridges a native program-guide grid to React Native. It creates VesperGridView instances, turns
 * the JS "gridData" prop into view settings plus an EpgData model, and forwards native grid
 * callbacks to JS as direct events. Commands from JS trigger scrolling. Each view gets its
 * callback once, at creation. Each prop update first writes the config states and then replaces
 * the channel data. Times cross the bridge as seconds in doubles and live natively as epoch
 * milliseconds in longs.
 */
package com.telrorix.vespergrid

import android.graphics.Color
import android.os.Build
import android.text.format.DateFormat
import com.telrorix.vespergrid.epgview.EpgView
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.data.EpgData.EpgCategory
import com.telrorix.vespergrid.epgview.data.EpgData.EpgChannel
import com.telrorix.vespergrid.epgview.data.EpgData.EpgProgram
import com.telrorix.vespergrid.epgview.timeline.EpgTimeSlot
import com.telrorix.vespergrid.epgview.utils.dpToPx
import com.telrorix.vespergrid.epgview.utils.getBooleanOrNull
import com.telrorix.vespergrid.epgview.utils.getDoubleOrNull
import com.telrorix.vespergrid.epgview.utils.getIntOrNull
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

@ReactModule(name = VesperGridViewManager.NAME)
class VesperGridViewManager :
  VesperGridViewManagerSpec<VesperGridView>() {
  /**
   * The callback is attached once per instance, so every later event reaches JS under this view's
   * id.
   */
  override fun createViewInstance(reactContext: ThemedReactContext): VesperGridView {
    val epgView = VesperGridView(reactContext)

    val reactApplicationContext = reactContext.getReactApplicationContext()

    applyEpgCallback(epgView, reactApplicationContext)

    return epgView
  }

  @ReactProp(name = "gridData")
  override fun setGridData(root: VesperGridView?, value: ReadableMap?) {
    if (root == null) {
      return
    }
    if (value == null) {
      return
    }

    value.getMap("config")?.let { config ->
      val theme = config.getMap("theme")
      val colors = theme?.getMap("colors")

      val epgViewConfig = root.epgViewConfig

      with(epgViewConfig) {
        // Sticky time bar stays off unless the flag is true and the device runs API 23 (M) or
        // later.
        stickyTimeLineEnabledState.value =
          config.getBoolean("stickyTimeBar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        // The offset arrives in dp and is stored in pixels. If the key is absent, the previous
        // offset is kept.
        getDoubleOrNull(config, "stickyTimeBarOffset")?.let {
          val value = dpToPx(root, it.toFloat())
          stickyTimeLineOffsetState.value = value
        }
        // These flags are read with getBoolean and no default, so each key is expected in every
        // config map.
        cellDimmingEnabledState.value = config.getBoolean("isCellDimmingEnabled")
        stickyProgramEnabledState.value = config.getBoolean("stickyItemContent")
        showBackToNowState.value = config.getBoolean("showBackToNow")
        showContentRatingState.value = config.getBoolean("showContentRating")
        showPlayIconState.value = config.getBoolean("showPlayIcon")
        programPlaybackEnabledState.value = config.getBoolean("enableEPGPlayback")
        // The theme dimensions are stored as given, with no dpToPx conversion, unlike the sticky
        // offset above.
        theme?.apply {
          timeLineHeightState.value = getDouble("timeBarHeight").toFloat()
          daySelectorHeightState.value = getDouble("datePickerHeight").toFloat()
          categoryHeightState.value = getDouble("categoryHeight").toFloat()
          channelWidthState.value = getDouble("sideBarWidth").toFloat()
          channelLeftPaddingState.value = getDouble("sideBarLeftPadding").toFloat()
          itemHeightState.value = getDouble("itemHeight").toFloat()
        }
        colors?.apply {
          // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
          // IllegalArgumentException on anything it cannot parse. A missing key leaves the current
          // color.
          getString("primary")?.let { primaryColorState.value = Color.parseColor(it) }
          getString("liveNow")?.let { liveNowColorState.value = Color.parseColor(it) }
          getString("background")?.let { backgroundColorState.value = Color.parseColor(it) }
        }
        // The 12/24-hour choice follows the device setting on each update, not anything sent from
        // JS.
        is24HourFormatState.value = DateFormat.is24HourFormat(root.context)
      }
    }

    // Null category entries are dropped, and a missing array yields an empty list.
    val categories = buildEpgCategories(value.getArray("categories"))
    // Null section maps are skipped. A missing "sections" array ends the update before any data
    // reaches the view.
    val sections = value.getArray("sections")?.let { sections ->
      (0 until sections.size()).map { sections.getMap(it) }.mapNotNullTo(ArrayList()) { section ->
        buildEpgChannel(section)
      }
    } ?: return

    val now = System.currentTimeMillis()
    // The fallback window comes only from the first channel: from its first program's start to its
    // last program's end, in list order. With no channels or no programs in it, the window is now
    // minus one day to now plus one day.
    val fallbackPeriodStart = sections.firstOrNull()?.programs?.firstOrNull()?.startTime
      ?: (now - EpgViewConfig.oneDayMillis)
    val fallbackPeriodEnd = sections.firstOrNull()?.programs?.lastOrNull()?.endTime
      ?: (now + EpgViewConfig.oneDayMillis)

    // "periodStart" and "periodEnd" are seconds; for example, 1700000000.5 becomes 1700000000500
    // ms. Either one overrides its fallback independently.
    val epgData = EpgData(
      categories = categories,
      channels = sections,
      epgStartTime = getDoubleOrNull(value, "periodStart")?.let { (it * 1000).toLong() }
        ?: fallbackPeriodStart,
      epgEndTime = getDoubleOrNull(value, "periodEnd")?.let { (it * 1000).toLong() }
        ?: fallbackPeriodEnd,
    )

    root.setEpgData(epgData)
  }

  override fun receiveCommand(root: VesperGridView, commandId: String?, args: ReadableArray?) {
    // Unknown command ids are ignored. "scrollToDate" reads seconds from args[0] and does nothing
    // when args is null.
    when (commandId) {
      "scrollToNow" -> root.scrollToNow()
      "scrollToDate" -> {
        if (args != null) {
          root.scrollToTime(args.getDouble(0).times(1000).toLong())
        }
      }
    }
  }

  companion object {
    const val NAME = "VesperGridView"
  }

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // Registers the six events the callback below emits. Each name doubles as its JS prop name, so
    // the strings must match those passed to receiveEvent.
    return (super.getExportedCustomDirectEventTypeConstants() ?: mutableMapOf()).apply {
      put("onItemPressed", MapBuilder.of("registrationName", "onItemPressed"))
      put("onChannelPressed", MapBuilder.of("registrationName", "onChannelPressed"))
      put("onChannelLongPressed", MapBuilder.of("registrationName", "onChannelLongPressed"))
      put("onHistoryPeriodAppear", MapBuilder.of("registrationName", "onHistoryPeriodAppear"))
      put(
        "onWindowThresholdReached",
        MapBuilder.of("registrationName", "onWindowThresholdReached")
      )
      put("onDayChanged", MapBuilder.of("registrationName", "onDayChanged"))
    }
  }

  override fun getName(): String {
    return NAME
  }

  @ReactProp(name = "color")
  override fun setColor(root: VesperGridView?, value: String?) {}

  private fun applyEpgCallback(
    gridView: VesperGridView,
    reactContext: ReactApplicationContext
  ) {
    // Maps each native grid callback to a named JS event. Item and channel payloads are wrapped
    // under "rawData" by receiveEvent's default.
    gridView.setEpgCallback(object : EpgView.EpgCallback {
      override fun onItemClicked(program: EpgProgram) {
        receiveEvent(
          gridView,
          reactContext,
          "onItemPressed",
          event = program.toRNMap()
        )
      }

      override fun onChannelClicked(channel: EpgChannel) {
        receiveEvent(gridView, reactContext, "onChannelPressed", event = channel.toRNMap())
      }

      override fun onChannelLongClicked(channel: EpgChannel) {
        receiveEvent(gridView, reactContext, "onChannelLongPressed", event = channel.toRNMap())
      }

      override fun onHistoryEpgNeedShown() {
        receiveEvent(gridView, reactContext, "onHistoryPeriodAppear")
      }

      override fun onTimeApproachingEpgEnd() {
        receiveEvent(gridView, reactContext, "onWindowThresholdReached")
      }

      override fun onShowingDayChanged(time: Long) {
        // Sent unwrapped, as {date: seconds}; for example, 86400000 ms becomes 86400.0.
        receiveEvent(gridView, reactContext, "onDayChanged", wrap = false, event = Arguments.createMap().apply {
          putDouble("date", time / 1000.0)
        })
      }

      // Page requests produce no event.
      override fun onRequestPage(epgTimeSlot: EpgTimeSlot) {}
    })
  }

  private fun receiveEvent(
    view: VesperGridView,
    context: ReactApplicationContext,
    eventName: String,
    wrap: Boolean = true,
    event: WritableMap? = null,
  ) {
    // With wrap on and a payload present, the payload is nested as {rawData: event}. A null
    // payload goes out as null whether or not wrap is set.
    val event = if (wrap && event != null) {
      Arguments.createMap().apply {
        putMap("rawData", event)
      }
    } else event

    // Dispatches through RCTEventEmitter keyed by the view's id. The event name must be one
    // registered in getExportedCustomDirectEventTypeConstants.
    context.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(view.id, eventName, event)
  }

  private fun buildEpgCategories(categories: ReadableArray?): ArrayList<EpgCategory> {
    if (categories == null) {
      return arrayListOf()
    }

    return (0 until categories.size())
      .map { categories.getMap(it) }
      .mapNotNull { buildEpgCategory(it) }
      .toCollection(ArrayList())
  }

  private fun buildEpgCategory(rawCategory: ReadableMap?): EpgCategory? {
    if (rawCategory == null) {
      return null
    }

    // A missing title becomes an empty string; "id" is required.
    return EpgCategory(
      id = rawCategory.getInt("id"),
      title = rawCategory.getString("title") ?: ""
    )
  }

  private fun buildEpgChannel(section: ReadableMap?): EpgChannel? {
    if (section == null) {
      return null
    }

    // "id", "eventId", "isFavourite" and "isLocked" are read without defaults. "categoryId" and
    // "imageUrl" may be absent. A channel without "items" gets an empty program list, and null
    // item maps are skipped.
    return EpgChannel(
      id = section.getInt("id"),
      name = section.getString("name") ?: "",
      eventId = section.getInt("eventId"),
      categoryId = getIntOrNull(section, "categoryId"),
      imageUrl = section.getString("imageUrl"),
      isFavourite = section.getBoolean("isFavourite"),
      isLocked = section.getBoolean("isLocked"),
      programs = section.getArray("items")
        ?.let { sectionItems ->
          (0 until sectionItems.size()).map { sectionItems.getMap(it) }
            .mapNotNull { sectionItem -> buildEpgProgram(sectionItem) }
        }
        ?.toCollection(ArrayList()) ?: ArrayList()
    )
  }

  private fun buildEpgProgram(sectionItem: ReadableMap?): EpgProgram? {
    return sectionItem?.let {
      // Seconds become milliseconds, truncated by toLong; for example, 12.3456 s gives 12345 ms.
      // "vodId" and "live" stay null when absent, while "placeholder" defaults to false.
      EpgProgram(
        id = it.getInt("id"),
        sectionId = it.getInt("sectionId"),
        title = it.getString("title") ?: "",
        startTime = (it.getDouble("start") * 1000).toLong(),
        endTime = (it.getDouble("end") * 1000).toLong(),
        rating = it.getString("rating"),
        thumbnailUrl = it.getString("thumbnailUrl"),
        description = it.getString("description"),
        vodId = getIntOrNull(it, "vodId"),
        live = getBooleanOrNull(it, "live"),
        isPlaceholder = getBooleanOrNull(it, "placeholder") ?: false,
      )
    }
  }

  private fun EpgProgram.toRNMap(): WritableMap {
    // Reverses buildEpgProgram for event payloads: milliseconds go back to seconds, and null vodId
    // or live keys are omitted. isPlaceholder is not sent.
    return Arguments.createMap().apply {
      putInt("id", this@toRNMap.id)
      putInt("sectionId", sectionId)
      putString("title", title)
      putDouble("start", startTime / 1000.0)
      putDouble("end", endTime / 1000.0)
      putString("rating", rating)
      putString("thumbnailUrl", thumbnailUrl)
      putString("description", description)
      vodId?.let { putInt("vodId", it) }
      live?.let { putBoolean("live", it) }
    }
  }

  private fun EpgChannel.toRNMap(): WritableMap {
    // Mirrors buildEpgChannel's fields except programs. categoryId is omitted when null.
    return Arguments.createMap().apply {
      putInt("id", this@toRNMap.id)
      putString("name", name)
      putInt("eventId", eventId)
      categoryId?.let { putInt("categoryId", it) }
      putString("imageUrl", imageUrl)
      putBoolean("isFavourite", isFavourite)
      putBoolean("isLocked", isLocked)
    }
  }
}
