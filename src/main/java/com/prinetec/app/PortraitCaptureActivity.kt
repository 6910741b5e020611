package com.prinetec.app

import com.journeyapps.barcodescanner.CaptureActivity

/** The QR scanner screen, locked to portrait in the manifest. */
class PortraitCaptureActivity : CaptureActivity()
