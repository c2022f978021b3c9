/*
 * Declares empty interfaces for channel logo component input and output.
 */
package com.alletec.doris.custom.ui.view.components.channellogo.base

interface IChannelLogoComponent {

    interface Output {}

    interface Input {}
}
