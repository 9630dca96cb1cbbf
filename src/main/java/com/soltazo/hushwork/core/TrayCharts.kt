package com.soltazo.hushwork.core

data object TrayCharts : Block
