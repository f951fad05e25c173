// Stand-in for Umeng's UMessage (com.umeng.message.entity, not served by any registry): the raw
// message JSON that MfrMessageActivity reads. Not Umeng.
package com.umeng.message.entity

import org.json.JSONObject

class UMessage(val raw: JSONObject?)
