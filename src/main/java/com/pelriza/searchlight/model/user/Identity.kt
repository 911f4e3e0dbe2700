package com.pelriza.searchlight.model.user

/**
 * The identity part of an app entry (see Apps); none of its fields is read.
 */
class Identity
