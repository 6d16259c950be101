package com.nordara.media.muxer;

/*
*   STATUS MUXERA MP4
*/

public enum MP4MuxerState {
   
    /*
    * POZYTWNY STATUS NATYCHMIASTOWE WYKONANIE
    *   - wykonyjemy całość zadań przygotowaczych                                 
    *   - mozemy wysyłać dane audio i wideo, jeśli sa takowe                          
    */
    
    CAN_GENERATE_HEADER,
      
    
    /*
    * BRAK YNICJALIZACJI PODSTAWOWEJ (Znaczy jeszcze nie przygotowaliśmy sie do wykonania naj wczesniejszych zadań) 
    *   - w tym stanie oczekujemy na dane wstępne
    *   - w tych status nie wykonujemy wysłania danych audio i wideo
    */ 
    
    NEED_HEADER_DATA,
    
    /*
    * OGÓLNY STAN KIEDY WSZYSTKO JEST JUŻ POKONFIGUROWANE, WIĘC NIE NIE MUSIMY ROBIĆ 
    *    - mozemy wysyłać dane bez przeszkód  
    */ 
    
    MAIN_PACKETS,
    
    /*
    * ZAMKNIĘTY STATUS
    *   - nie powinniśmy już nigdy odbierać żadnych danych
    */ 
    
    CLOSED;
    
}
