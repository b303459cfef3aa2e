package com.tornedex.lucidpod.service;

class PlayerUtils {
}
