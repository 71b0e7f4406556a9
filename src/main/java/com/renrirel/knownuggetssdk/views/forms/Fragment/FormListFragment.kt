package com.renrirel.knownuggetssdk.views.forms.Fragment
