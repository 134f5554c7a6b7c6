/*
 * Contract that XIAODeviceInfo implements to report whether any tap action is configured.
 */
package com.belretia.android.belretia;

interface audio_action {
    int check_xiao_audio_valid();
}
