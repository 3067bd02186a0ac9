package com.melvira.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startingTheAppCreatesEveryModuleOfTheList() {
    val activity = TestApp.start()
    assertEquals(setOf("NinexIdentify", "NinexMedia", "NinexMusic", "NinexSurfaces"), TestApp.host.moduleNames)
    assertEquals(activity, TestApp.host.currentReactContext?.currentActivity)
  }

  @Test
  fun backOnTheRootActivityTakesTheDefaultPath() {
    val activity = TestApp.start()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
