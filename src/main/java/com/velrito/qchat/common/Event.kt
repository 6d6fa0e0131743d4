/*
 * Action-name string constants paired with a generic Event data class that carries one action and
 * up to four untyped payloads. The action string names what happened. obj1 to obj4 default to
 * null, so an Event only fills the slots its action needs. Every action value is a distinct
 * string, so an Event can be told apart by its action alone.
 */
package com.velrito.qchat.common

/**
 * The camera and photo flows each have a PREPARE and a CONFIRM action, keeping the two steps of a
 * flow apart.
 */
const val PREPARE_VOICEIMG_PHOTOS_CAMERA = "prepare_voiceimg_photos_camera"
const val CONFIRM_VOICEIMG_PHOTOS_CAMERA = "confirm_voiceimg_photos_camera"

const val PREPARE_VOICEIMG_PHOTOS_PHOTO = "prepare_voiceimg_photos_photo"
const val CONFIRM_VOICEIMG_PHOTOS_PHOTO = "confirm_voiceimg_photos_photo"

const val PREPARE_SEND_AUDIO_MESSAGE = "prepare_send_audio_message"
/**
 * The string value wording differs from the constant's name, so compare against the constant
 * rather than a typed-out literal.
 */
const val PREPARE_SEND_AUDIO_MESSAGE_AND_RETURN_SESSION_ID = "prepare_send_audio_message_and_return_chat_session_id"

const val PREPARE_SEND_PHOTO_MESSAGE = "prepare_send_photo_message"

const val PREPARE_SEND_LOCATION_MESSAGE = "prepare_send_location_message"

const val PREPARE_SEND_CAMERA_MESSAGE = "prepare_send_camera_message"

const val PREPARE_PUBLISH_AUDIO_MOMENT = "prepare_publish_audio_moment"

const val PREPARE_PUBLISH_PHOTO_MOMENT = "prepare_publish_photo_moment"

const val PREPARE_PUBLISH_CAMERA_MOMENT = "prepare_publish_camera_moment"

const val VALIDATE_APPLICATION_PASSWORD_RESULT = "validate_application_lock_password_result"

const val CREATE_PIN_PASSWORD_RESULT = "create_pin_password_result"

const val VALIDATE_PIN_PASSWORD_RESULT = "validate_pin_password_result"

/**
 * This is a separate action from the plain PIN validation result, so a privacy-protection check is
 * not mistaken for an ordinary PIN check.
 */
const val VALIDATE_PIN_PASSWORD_RESULT_FOR_PRIVACY_PROTECTION = "validate_pin_password_result_for_privacy_protection"

const val CREATE_APPLICATION_PASSWORD_RESULT = "create_application_password_result"

const val CIRCLE_AVATAR_FROM_PHOTO = "circle_avatar_from_photo"

const val UPDATE_AVATAR_RESULT = "update_avatar_result"

const val CIRCLE_AVATAR_RESULT = "circle_avatar_result"

const val ADD_ADDRESS_RESULT = "add_address_result"

const val MESSAGE_RELOAD = "message_reload"

const val MESSAGE_LIST_DELETE = "message_list_delete"

const val MESSAGE_LIST_ADD = "message_list_add"

const val SESSION_MESSAGE_CHANGED = "session_message_changed"

const val SHARE_ELEMENT_REQUEST_RETURN = "share_element_request_return"

const val SHARE_ELEMENT_NOTICE_RETURN_POSITION = "share_element_notice_return_position"

const val SESSION_QUIT = "session_quit"

/**
 * Payload slots are typed Any?, so readers must cast them. The generated equals and hashCode cover
 * the action and all four slots.
 */
data class Event(val action: String, val obj1: Any? = null, val obj2: Any? = null, val obj3: Any? = null, val obj4: Any? = null)
