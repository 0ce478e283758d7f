package com.norvenia.photolab.livedata

import android.content.Context
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.utils.singleton.SingletonHolder1

/**
 * The tabs shown in the side panel, one instance shared by every activity.
 */
class SidebarTabsLiveData private constructor(context: Context) :
    TabsLiveData(context.applicationContext, Tab.TabPlace.SIDE_BAR) {

    companion object : SingletonHolder1<SidebarTabsLiveData, Context>(::SidebarTabsLiveData)
}
