package com.zalsanix.shipinluzhi
